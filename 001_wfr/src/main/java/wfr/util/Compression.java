package wfr.util;

public class Compression {
}
