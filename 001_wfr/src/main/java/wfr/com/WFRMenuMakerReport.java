/*
 * A leaf menu entry for a form-based report: it stores the form code, builds a JavaScript link
 * string once at construction, checks permission as a report by form code, and loads its form only
 * on first request through getForm.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuMakerReport extends WFRMenu
{
    private WFRForm form;
    private int    formCode;
    private String link = "";

    /**
     * @param system Sistema WFR
     * @param code Código do menu
     * @param description descrição
     */
    public WFRMenuMakerReport(WFRSystem system, int code, int formCode, String description) throws Exception
    {
        super(system);
        this.formCode = -1;
        this.description = description;
        this.code = String.valueOf(code);
        this.formCode = formCode;
        // The description is run through stringToJs twice before being placed between fixed
        // fragments; the link is built once, so later changes to the entry do not alter it.
        this.link = (a.a("") + system.getCode() + a.a("") + formCode + a.a("") + Functions.stringToJs(Functions.stringToJs(description)) + a.a(""));
    }

    public int getDBCode()
    {
        return this.formCode;
    }

    @Override
    public WFRAccessPermission getPermission(WFRAccessUser wfruser, WFRAccess access) throws Exception
    {
        return access.getReportPermission(wfruser, String.valueOf(this.formCode));
    }

    /**
     * Loads the form lazily on first access.
     */
    public WFRForm getForm(DBConnection db) throws Exception
    {
        // First check skips locking once loaded; the second, inside the lock, keeps two threads
        // from each creating and registering a form.
        if (this.form == null)
        {
            synchronized (this)
            {
                if (this.form == null)
                {
                    this.form = new WFRDBForm(this.system, db, this.formCode);
                    // Every newly built form is registered with the system, so reload followed by
                    // getForm registers another one.
                    this.system.addForm(this.form);
                }
            }
        }
        return this.form;
    }

    public String jsLink()
    {
        return this.link;
    }

    /**
     * Empty on purpose: report entries are leaves, which stops the recursive loading in WFRMenu.
     */
    @Override
    public void createSubMenus(DBConnection db, WFRSystem system) throws Exception
    {
    }

    /**
     * Drops the cached form; the next getForm rebuilds it from the database.
     */
    public void reload()
    {
        this.form = null;
    }
}
