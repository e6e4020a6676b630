package wfr.com;

public class WFRMakerReport extends WFRReport {
}
