/*
 * Holds the owning system and the content buffer given at construction. Name and id start out null
 * and are set afterwards through their setters.
 */
package wfr.com;

/**
 * A report of a system: its definition as read from the reports folder or the database
 * (WFRReportFactory), with the name and id it was found under.
 */
public class WFRReport
{
    protected WFRSystem system;
    protected StringBuffer content;
    protected String name;
    protected String id;

    public WFRReport(WFRSystem system, StringBuffer content)
    {
        this.system = system;
        // The buffer is kept by reference, so later changes to the caller's buffer show in this
        // report.
        this.content = content;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getID()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
