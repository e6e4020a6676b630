package wfr.sys.HTMLInterface;

public class HTMLAction {
}
