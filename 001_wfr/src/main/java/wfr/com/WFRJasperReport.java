/*
 * Adds nothing to WFRReport; it only forwards the system and content to it.
 */
package wfr.com;

/**
 * A JasperReports report.
 */
public class WFRJasperReport extends WFRReport
{
    public WFRJasperReport(WFRSystem system, StringBuffer content)
    {
        super(system, content);
    }
}
