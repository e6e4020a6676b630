package wfr.sys.HTMLInterface;

public class HTMLLabel extends HTMLElement {
}
