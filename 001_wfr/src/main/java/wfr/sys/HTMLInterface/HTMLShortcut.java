package wfr.sys.HTMLInterface;

public class HTMLShortcut {
}
