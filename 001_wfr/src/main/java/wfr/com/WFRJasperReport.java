package wfr.com;

public class WFRJasperReport extends WFRReport {
}
