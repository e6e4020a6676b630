package wfr.sys.HTMLInterface;

public class HTMLEdit extends HTMLElement {
}
