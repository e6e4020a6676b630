package wfr.sys.HTMLInterface;

public class HTMLLookup extends HTMLElement {
}
