package wfr.sys.HTMLInterface;

public class HTMLElementFactory {
}
