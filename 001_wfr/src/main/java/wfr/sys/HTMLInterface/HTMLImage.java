package wfr.sys.HTMLInterface;

public class HTMLImage extends HTMLElement {
}
