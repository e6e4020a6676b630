/*
 * Builds trees of menu entries for a system, either from an XML definition file (three-argument
 * getListMenu) or from database rows (two-argument getListMenu). Database loading turns each
 * top-level row into a subclass through getMenu, chosen by the first character of a type column,
 * and then each entry loads its own children through createSubMenus using its code. XML loading
 * walks nested elements recursively through createMenuList and fills each entry's subMenus list in
 * place. Descriptions are stored raw and translated through the system's resources only when read.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRMenu
{
    private static Logger logger = Logger.getLogger(WFRMenu.class);
    protected String description;
    /**
     * Stays an empty string for entries built without a code; createSubMenus concatenates it into
     * its child query.
     */
    protected String code = "";
    /**
     * Null for entries made with the no-argument constructor; getDescription then returns the
     * stored text untranslated.
     */
    protected WFRSystem system;
    protected boolean manager;
    /**
     * Created empty by every constructor shown, so addSubMenu, clear and createSubMenus can use it
     * without a null check.
     */
    protected ArrayList<WFRMenu> subMenus;
    protected boolean accessmode;

    /**
     * Builds the menu tree from the XML menu definition found in the system's class folder.
     */
    public static List<WFRMenu> getListMenu(DBConnection db, WFRSystem system, String file) throws Exception
    {
        ArrayList<WFRMenu> menu = new ArrayList<WFRMenu>();
        Document document = null;
        try
        {
            SAXBuilder builder = new SAXBuilder();
            // The folder comes from the runtime class of system, so a WFRSystem subclass resolves
            // its own class folder.
            document = builder.build(new File(Functions.classFolder(system.getClass()) + a.a("")));
            // Only direct children of the root with a fixed tag become top-level entries; deeper
            // levels are handled by recursion in createMenuList.
            List<Element> list = document.getRootElement().getChildren(a.a(""));
            WFRMenu.createMenuList(db, system, list, menu);
        }
        catch (Exception er)
        {
            // Any parse or build failure is logged with the system code and swallowed, so the
            // caller gets the entries added before the failure, possibly none.
            logger.error("", system.getCode(), er);
        }
        menu.trimToSize();
        return menu;
    }
    
    public List<WFRMenu> getSubMenus()
    {
        return this.subMenus;
    }

    /**
     * Returns this so several additions can be chained.
     */
    public WFRMenu addSubMenu(WFRMenu menu)
    {
        this.subMenus.add(menu);
        return this;
    }

    public boolean getAccessMode()
    {
        return this.accessmode;
    }

    public void clear() 
    {
        this.subMenus.clear();
    }
    
    public WFRMenu()
    {
        super();
        this.description = "";
        this.subMenus = new ArrayList<WFRMenu>();
        this.manager = false;
        this.accessmode = false;
    }

    public String getCode()
    {
        return this.code;
    }

    public String getDescription()
    {
        return (this.system != null ? Functions.translate(this.description, (String) null, this.system.getApplicationResources()) : this.description);
    }

    /**
     * Non-numeric or null text maps to 0 instead of throwing, e.g. "12" gives 12 and "abc" gives
     * 0.
     */
    private static int getCode(String code)
    {
        try
        {
            return Integer.parseInt(code);
        }
        catch (Exception er)
        {
            return 0;
        }
    }


    /**
     * Plain entries get the default permission; item, report and maker-report subclasses override
     * this to look permission up by a code.
     */
    public WFRAccessPermission getPermission(WFRAccessUser wfruser, WFRAccess access) throws Exception
    {
        return access.getDefaultPermission();
    }

    public boolean getManager()
    {
        return this.manager;
    }


    /**
     * Creates the menu entry for the current row; the kind of entry is given by the
     * first character of the type column.
     */
    private static WFRMenu getMenu(DBConnection db, ResultSet rs, WFRSystem system) throws Exception
    {
        // The blank default reaches the default branch, so a null type column yields null, which
        // callers skip.
        char last = ' ';
        if (rs.getString(a.a("")) != null)
        {
            last = rs.getString(a.a("")).charAt(0);
        }
        // 'M' gives a maker report, 'S' or 'F' an item read from the row, 'R' a report; any other
        // letter gives null.
        switch (last)
        {
            case 'M':
                return new WFRMenuMakerReport(system, rs.getInt(a.a("")), rs.getInt(a.a("")), rs.getString(a.a("")));
            case 'S':
            case 'F':
                return new WFRMenuItem(db, rs, system);
            case 'R':
                return new WFRMenuReport(system, rs.getInt(a.a("")), rs.getInt(a.a("")), rs.getString(a.a("")));
            default:
                return null;
        }
    }

    public static List<WFRMenu> getListMenu(DBConnection db, WFRSystem system) throws Exception
    {
        ArrayList<WFRMenu> menu = new ArrayList<WFRMenu>();
        ResultSet rs = null;
        try
        {
            // The rows fetched with the system's real code are the top-level entries.
            rs = db.getResultSetParameterized(a.a(""), system.getRealCode());
            while (rs.next())
            {
                // A row is kept when the column is null or differs, ignoring case, from a fixed
                // value; only rows equal to it are skipped.
                if ((rs.getString(a.a("")) == null) || ((rs.getString(a.a("")) != null) && (rs.getString(a.a("")).compareToIgnoreCase("") != 0)))
                {
                    WFRMenu mn = WFRMenu.getMenu(db, rs, system);
                    if (mn != null)
                    {
                        // Children are loaded before the entry is added; report subclasses
                        // override createSubMenus with an empty body, so recursion stops at them.
                        mn.createSubMenus(db,system);
                        menu.add(mn);
                    }
                }
            }
            menu.trimToSize();
        }
        finally
        {
            // Closed even when getMenu or a child load throws; unlike the XML path, the exception
            // still reaches the caller.
            DBConnection.close(rs);
        }
        return menu;
    }

    public void createSubMenus(DBConnection db, WFRSystem system) throws Exception
    {
        ResultSet rs = null;
        try
        {
            // The entry's code is joined into the SQL text, so it must be a value the query
            // accepts.
            rs = db.getResultSet(a.a("") + this.code + a.a(""));
            while (rs.next())
            {
                String model = rs.getString(a.a(""));
                if (model == null)
                {
                    model = "";
                }
                // A matching row adds a separator with the row's text, and the same row is still
                // passed to getMenu below.
                if ((rs.getString(a.a("")) != null) && (rs.getString(a.a("")).compareToIgnoreCase("") == 0))
                {
                    this.subMenus.add(new WFRMenuSeparator(system, rs.getString(a.a(""))));
                }
                WFRMenu mn = WFRMenu.getMenu(db, rs, system);
                if (mn != null)
                {
                    mn.createSubMenus(db,system);
                    this.subMenus.add(mn);
                }
            }
            this.subMenus.trimToSize();
        }
        finally
        {
            DBConnection.close(rs);
        }
    }

    public void setAccessMode(boolean accessmode)
    {
        this.accessmode = accessmode;
    }

    public WFRMenu(WFRSystem system, String description, String code)
    {
        super();
        this.description = "";
        this.subMenus = new ArrayList<WFRMenu>();
        this.manager = false;
        this.accessmode = false;
        this.system = system;
        this.description = description.replaceAll(a.a(""), "");
        this.code = code;
    }

    public WFRMenu(WFRSystem system)
    {
        super();
        this.description = "";
        this.subMenus = new ArrayList<WFRMenu>();
        this.manager = false;
        this.accessmode = false;
        this.system = system;
    }

    public void setManager(boolean manager)
    {
        this.manager = manager;
    }

    /**
     * Each element becomes one entry; its nested elements of a fixed tag are added recursively to
     * the list returned by obj.getSubMenus(), so they land directly in the parent.
     */
    private static void createMenuList(DBConnection db, WFRSystem system, List<Element> elements, List<WFRMenu> menus) throws Exception
    {
        for (Iterator<?> i = elements.iterator(); i.hasNext();)
        {
            Element pub = (Element)i.next();
            WFRMenu obj = null;
            // The separator test runs before any child-element test, so a matching attribute wins.
            if ("".equals(pub.getAttributeValue(a.a(""))))
            {
                obj = new WFRMenuSeparator();
            }
            else if (pub.getChild(a.a("")) != null)
            {
                // The code attribute goes through getCode, so non-numeric text becomes "0"; the
                // form child's text is later parsed as a number by WFRMenuItem.
                obj = new WFRMenuItem(db, String.valueOf(WFRMenu.getCode(pub.getAttributeValue(a.a("")))), pub.getChild("").getValue(), null, pub.getChild(a.a("")).getValue(), system);
            }
            else if (pub.getChild(a.a("")) != null)
            {
                // Integer.parseInt throws on a non-numeric report child, which aborts the whole
                // XML load in getListMenu.
                obj = new WFRMenuReport(system, WFRMenu.getCode(pub.getAttributeValue(a.a(""))), Integer.parseInt(pub.getChild(a.a("")).getValue()), pub.getChild("").getValue());
            }
            else
            {
                // Fallback item with no image and no form; the code attribute is used as is.
                obj = new WFRMenuItem(db, pub.getAttributeValue(a.a("")), pub.getChild("").getValue(), null, null, system);
            }
            menus.add(obj);
            WFRMenu.createMenuList(db, system, pub.getChildren(a.a("")), obj.getSubMenus());
        }
    }
}
