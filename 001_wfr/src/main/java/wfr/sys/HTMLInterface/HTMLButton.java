package wfr.sys.HTMLInterface;

public class HTMLButton extends HTMLElement {
}
