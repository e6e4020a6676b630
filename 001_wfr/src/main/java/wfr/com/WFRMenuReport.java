/*
 * A leaf menu entry for a report that is created through WFRReportFactory on first request and
 * cached until reload. The constructor builds a JavaScript link once and registers the entry with
 * the system; permission is checked as a menu permission by entry code, unlike the maker report,
 * which checks report permission by form code.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuReport extends WFRMenu
{
    private WFRReport report;
    private int reportCode;
    private String link = "";

    public void reload()
    {
        this.report = null;
    }

    /**
     * True only after getReport has cached a report and before reload clears it.
     */
    public boolean isLoaded()
    {
        return (this.report != null);
    }

    public String jsLink()
    {
        return this.link;
    }

    /**
     * Loads the report lazily on first access.
     */
    public WFRReport getReport(DBConnection db) throws Exception
    {
        if (this.report == null)
        {
            // Second null check inside the lock keeps two threads from each asking the factory for
            // the report.
            synchronized (this)
            {
                if (this.report == null)
                {
                    this.report = WFRReportFactory.getInstance(this.system, String.valueOf(this.reportCode), db);
                }
            }
        }
        return this.report;
    }

    @Override
    public void createSubMenus(DBConnection db, WFRSystem system) throws Exception
    {
    }

    /**
     * @param code code
     * @param description description
     */
    public WFRMenuReport(WFRSystem system, int code, int report, String description) throws Exception
    {
        super(system);
        this.reportCode = -1;
        this.description = description;
        this.code = String.valueOf(code);
        this.reportCode = report;
        // The description is run through stringToJs twice and the link is fixed from here on.
        this.link = (a.a("") + system.getCode() + a.a("") + report + a.a("") + Functions.stringToJs(Functions.stringToJs(description)) + a.a(""));
        // Every report entry built, from XML or the database, is added to the system's report list
        // before its report is loaded.
        system.addReport(this);
    }

    public int getDBCode()
    {
        return this.reportCode;
    }

    @Override
    public WFRAccessPermission getPermission(WFRAccessUser wfruser, WFRAccess access) throws Exception
    {
        return access.getMenuPermission(wfruser, this.code);
    }
}
