package wfr.util;

public interface GUIDInterface {
}
