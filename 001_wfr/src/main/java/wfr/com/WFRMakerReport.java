/*
 * A plain WFRReport subtype that forwards the system and content unchanged.
 */
package wfr.com;

/**
 * A report designed in the maker.
 */
public class WFRMakerReport extends WFRReport
{
    public WFRMakerReport(WFRSystem system, StringBuffer content)
    {
        super(system, content);
    }
}
