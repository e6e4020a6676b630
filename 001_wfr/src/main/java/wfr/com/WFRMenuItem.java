/*
 * A menu entry that can open a form and carry an image, built from explicit values, from
 * XML-derived strings or from the current row of a result set; its permission is looked up by its
 * menu code.
 */
package wfr.com;

import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRMenuItem extends WFRMenu
{
    protected WFRForm form = null;
    protected DBConnection db;
    protected WFRImage image;

    public void setForm(WFRForm form)
    {
        this.form = form;
    }

    /**
     * Takes a ready form directly; db and image stay unset.
     */
    public WFRMenuItem(WFRSystem systemSource, String description, String code, WFRForm form) throws Exception
    {
        super(systemSource);
        this.code = code;
        this.description = description.replaceAll(a.a(""), "");
        this.form = form;
    }

    @Override
    public WFRAccessPermission getPermission(WFRAccessUser wfruser, WFRAccess access) throws Exception
    {
        // Permission comes from the access object by this entry's code.
        return access.getMenuPermission(wfruser, this.code);
    }

    public WFRMenuItem(WFRSystem system)
    {
        super(system);
    }

    public WFRMenuItem(DBConnection db, String code, String description, String imageurl, String form, WFRSystem system) throws Exception
    {
        super(system);
        this.db = db;
        this.code = code;
        String description1 = description;
        if (description == null)
        {
            description1 = "";
        }
        this.description = description1.trim().replaceAll(a.a(""), "");
        // A null image id maps to 0; non-null text must be numeric or parseInt throws.
        this.image = new WFRImage(system, db, (imageurl != null ? Integer.parseInt(imageurl) : 0));
        // A form is fetched only for a non-null code that parses to a non-zero number; "0" leaves
        // form null.
        if (form != null && Integer.parseInt(form) != 0)
        {
            this.form = system.getForm(form, db);
        }
    }

    public WFRMenuItem(DBConnection db, ResultSet rs, WFRSystem system) throws Exception
    {
        // Chaining to this(system) runs the base constructor first, so subMenus exists before the
        // row fields are read.
        this(system);
        this.db = db;
        this.code = rs.getString(a.a(""));
        String description = rs.getString(a.a(""));
        if (description == null)
        {
            description = "";
        }
        this.description = description.trim().replaceAll(a.a(""), "");
        this.image = new WFRImage(system, db, rs.getInt(a.a("")));
        // getInt returns 0 for SQL NULL, so both checks together leave form null for a NULL or
        // zero form column.
        if (rs.getString(a.a("")) != null && rs.getInt(a.a("")) != 0)
        {
            String form = rs.getString(a.a(""));
            this.form = system.getForm(form, db);
        }
    }

    public WFRForm getForm()
    {
        return this.form;
    }

    public WFRImage getImage()
    {
        return this.image;
    }

}
