package wfr.util;

public interface WebrunCompilerInterface {
}
