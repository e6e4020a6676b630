package wfr.com;

public class WFRMenuSeparator extends WFRMenu {
}
