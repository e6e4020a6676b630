package wfr.com;

public class WFRReport {
}
