package wfr.util;

public interface WebrunShellInterface {
}
