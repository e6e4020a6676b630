package wfr.sys;

public class Bytes {
}
