package wfr.sys.HTMLInterface;

public class HTMLError {
}
