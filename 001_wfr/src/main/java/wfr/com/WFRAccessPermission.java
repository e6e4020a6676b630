/*
 * Holds the rights one access group has over a single menu, report, form, form component or
 * default entry, as five flags: enabled, visible, read-only, include and delete. A static factory
 * picks the entry kind, and the owning keys are fixed at construction. The flags are then set from
 * stored strings, from an HTTP request or from a parent permission through merge. updatePermission
 * writes the flags to the access database, inserting the first time and updating after that.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRAccessPermission implements Serializable
{
	/**
	 * TRUE_STRING and FALSE_STRING are the stored flag markers: SQLValue writes them, and the
	 * String setters compare their input against TRUE_STRING.
	 */
	private static String TRUE_STRING = "" ;
	private static String FALSE_STRING = "" ;

	static private final long serialVersionUID = 6463451235255712321L ; 

	/**
	 * Kind of entry, set by the factory used: 'M' menu, 'R' report, 'C' component, 'F' form, 'D'
	 * default.
	 */
	private char type ;
	private WFRAccess access ;
	/**
	 * -1 means no database row yet; updatePermission inserts a row and then keeps its key here, so
	 * later calls update that row.
	 */
	private int code ;
	private boolean enabled ;
	private boolean visible ;
	private boolean readonly ;
	private boolean include ;
	private boolean delete ;
	
	private String form ; 
	private String com ; 
	private String rep ;
	private String menu ;
	private WFRSystem sys ;
	
	/**
	 * Every permission starts unrestricted: enabled, visible, editable, and allowed to include and
	 * delete.
	 */
	private WFRAccessPermission(char type,  WFRAccess access, String form, String com, String rep, String menu)
	{
		code = -1 ;
		enabled = true ;
		visible = true ;
		readonly = false ;
		include = true ;
		delete = true ;
		
		this.type = type ;
		this.access = access ;
		this.form = form ;
		this.com = com ; 
		sys = access.getSystem() ;
		this.rep = rep ;
		this.menu = menu ;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled ;
	}
	
	/**
	 * Unlike the other String setters, an empty value means not read-only here, and any value
	 * other than TRUE_STRING is also false; a null argument throws NullPointerException.
	 */
	public void setReadOnly(String sn)
	{
		if ( sn.length() == 0)
			readonly = false ;
		else
			readonly = (sn.compareTo(TRUE_STRING) == 0) ;
	}

	public WFRAccess getAccess()
	{
		return access ;
	}

	public static WFRAccessPermission getMenuInstance(WFRAccess access, String menu_code)
	{
		return new WFRAccessPermission('M', access, null, null, null, menu_code) ;
	}

	public static WFRAccessPermission getReportInstance(WFRAccess access, String report_code)
	{
		return new WFRAccessPermission('R', access, null, null, report_code, null) ;
	}

	public boolean getDelete()
	{
		return delete ;
	}

	/**
	 * An empty value or TRUE_STRING allows inclusion and any other value denies it; setVisible,
	 * setEnabled and setDelete follow the same rule.
	 */
	public void setInclude(String sn)
	{
		include = (sn.length() == 0 || sn.compareTo(TRUE_STRING) == 0) ;
	}

	public String getMenu()
	{
		return menu ;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible ;
	}

	public void setVisible(String sn)
	{
		visible = (sn.length() == 0 || sn.compareTo(TRUE_STRING) == 0) ;
	}

	public String getHTMLVisible()
	{
		return (visible ? a.a("") : "") ;
	}

	public String getReport()
	{
		return rep ; 
	}

	/**
	 * Each of the five flags comes from its own request parameter through boolValue, and an absent
	 * parameter yields false, so a request that carries none of them clears all five.
	 */
	public void update(HttpServletRequest req) throws Exception
	{
		enabled = boolValue(req, a.a("")) ;
		visible = boolValue(req, a.a("")) ;
		readonly = boolValue(req, a.a("")) ;
		include = boolValue(req, a.a("")) ;
		delete = boolValue(req, a.a("")) ;
	}

	public boolean getVisible()
	{
		return visible ;
	}

	public String getHTMLEnabled()
	{
		return (enabled ? a.a("") : "") ;
	}

	public void setDelete(boolean delete)
	{
		this.delete = delete ;
	}

	public boolean getInclude()
	{
		return include ;
	}

	public void setEnabled(String sn)
	{
		enabled = (sn.length() == 0 || sn.compareTo(TRUE_STRING) == 0) ;
	}

	public static WFRAccessPermission getComponentInstance(WFRAccess access, String form_code, String com_code)
	{
		return new WFRAccessPermission('C', access, form_code, com_code, null, null) ;
	}

	public static WFRAccessPermission getDefaultInstance(WFRAccess access)
	{
		return new WFRAccessPermission('D', access, null, null, null, null) ;
	}

	public static WFRAccessPermission getFormInstance(WFRAccess access, String form_code)
	{
		return new WFRAccessPermission('F', access, form_code, null, null, null) ;
	}
	
	public String getComponent()
	{
		return com ; 
	}
	
	public void setReadOnly(boolean readonly)
	{
		this.readonly = readonly ;
	}

	public String getHTMLReadOnly()
	{
		return (readonly ? a.a("") : "") ;
	}

	/**
	 * True as soon as any flag is at its restrictive value; for example, a permission whose only
	 * change is readonly = true reports restrictions.
	 */
	public boolean hasRetrictions()
	{
		return !(getEnabled() && getVisible() && !getReadOnly() && getInclude() && getDelete()) ;
	}
	
	public String getHTMLDelete()
	{
		return (delete ? a.a("") : "") ;
	}
	
	private String SQLValue(boolean value) throws Exception
	{
		if (value)
			return TRUE_STRING ;
		else
			return FALSE_STRING ;
	}

	public void setInclude(boolean include)
	{
		this.include = include ;
	}

	/**
	 * A null key becomes SQL NULL; any other value must parse as an int, or NumberFormatException
	 * is thrown before the statement runs.
	 */
	private void setIntParameterValue(PreparedStatement ps, int index, String value) throws Exception
	{
		if (value == null)
			ps.setNull(index, Types.INTEGER) ;
		else
			ps.setInt(index, Integer.parseInt(value)) ;
	}

	/**
	 * Precedence is menu, then report, then component (which needs both form and component), then
	 * form. For example, form "3" with menu "7" gives a menu instance. With no codes it returns
	 * null; the default kind is never built here.
	 */
	public static WFRAccessPermission getInstance(WFRAccess access, String form_code, String com_code, String rep_code, String menu_code)
	{
		if (menu_code != null)
			return getMenuInstance(access, menu_code) ;
		if (rep_code != null)
			return getReportInstance(access, rep_code) ;
		if (form_code != null && com_code != null)
			return getComponentInstance(access, form_code, com_code) ;
		if (form_code != null)
			return getFormInstance(access, form_code) ;
		return null ;
	}

	public void setDelete(String sn)
	{
		delete = (sn.length() == 0 || sn.compareTo(TRUE_STRING) == 0) ;
	}

	public String getForm()
	{
		return form ;
	}

	public char getType()
	{
		return type ;
	}

	/**
	 * The statement runs on the connection from sys.getAccessConnection, and the finally block
	 * closes the statement and releases that connection even when the write fails.
	 */
	public void updatePermission(DBConnection db, WFRAccessGroup group) throws Exception
	{
		db = sys.getAccessConnection(db) ;
		PreparedStatement ps = null ; 
		try
		{
			String sql ;
			// Insert path. The new key comes from getSelectMax and is kept in code only after the
			// commit, so a failed insert leaves code at -1 and the next call tries the insert
			// again.
			if (code == -1)
			{
				int ncode = db.getSelectMax(a.a(""), a.a("")) ;
				sql = a.a("") ;
				ps = db.getConnection().prepareStatement(sql) ;
				ps.setInt(1, ncode) ;
				setIntParameterValue(ps, 2, group.getCode()) ;
				ps.setString(3, sys.getRealCode()) ;
				setIntParameterValue(ps, 4, rep) ;
				setIntParameterValue(ps, 5, form) ;
				setIntParameterValue(ps, 6, com) ;
				setIntParameterValue(ps, 7, menu) ;
				ps.setString(8, SQLValue(include)) ;
				ps.setString(9, SQLValue(delete)) ; 
				// The column holds editability, so the read-only flag is stored inverted; the
				// update path does the same.
				ps.setString(10, SQLValue(!readonly)) ;
				ps.setString(11, SQLValue(visible)) ;
				ps.setString(12, SQLValue(enabled)) ;
				ps.executeUpdate() ;
				db.commit() ;
				code = ncode ;
			}
			else
			{
				// Only the five flag columns are rewritten, matched by code; the group, system and
				// owner keys from the insert stay as they are.
				sql = a.a("") ;
				ps = db.getConnection().prepareStatement(sql) ;
				ps.setString(1, SQLValue(include)) ;
				ps.setString(2, SQLValue(delete)) ; 
				ps.setString(3, SQLValue(!readonly)) ;
				ps.setString(4, SQLValue(visible)) ;
				ps.setString(5, SQLValue(enabled)) ;
				ps.setInt(6, code) ;
				ps.executeUpdate() ;
				db.commit() ;
			}
		}
		finally
		{
			DBConnection.close(ps) ;
			sys.closeTempConnection(db) ;
		}
	}

	public void setCode(int code)
	{
		this.code = code ;
	}

	public boolean getEnabled()
	{
		return enabled ;
	}

	/**
	 * A missing or empty parameter gives false; a non-empty one is compared with a fixed literal.
	 */
	private boolean boolValue(HttpServletRequest req, String component) throws Exception
	{
		boolean value = true ;
		if (req.getParameter(component) != null && req.getParameter(component).length() != 0)
		{
			if (req.getParameter(component).compareTo("") == 0)
				value = true ;
			else
				value = false ;
		}
		else
			value = false ;
		return value ;
	}

	public boolean getReadOnly()
	{
		return readonly ;
	}

	public String getHTMLInclude()
	{
		return (include ? a.a("") : "") ;
	}

	/**
	 * When parent is null, parent_default is used, and when both are null this permission is
	 * unchanged.
	 */
	public void merge(WFRAccessPermission parent, WFRAccessPermission parent_default)
	{
		if (parent == null)
			parent = parent_default ;
		if (sys.useGroupsDefaultPermission())
		{
			// With group default permission on, the parent can only grant rights. Each flag the
			// parent allows is switched on here; for example, a visible parent makes a hidden
			// child visible, while a hidden parent leaves the child as it is.
			if (parent != null)
			{
				if (parent.getVisible())
					setVisible(true) ;
				if (parent.getEnabled())
					setEnabled(true) ;
				if (!parent.getReadOnly())
					setReadOnly(false) ;
				if (parent.getInclude())
					setInclude(true) ;
				if (parent.getDelete())
					setDelete(true) ;
			}
		}
		else
		{
			// Otherwise the parent can only restrict: each flag the parent denies is switched off
			// here, and allowed flags keep the child's own value.
			if (parent != null)
			{
				if (!parent.getVisible())
					setVisible(false) ;
				if (!parent.getEnabled())
					setEnabled(false) ;
				if (parent.getReadOnly())
					setReadOnly(true) ;
				if (!parent.getInclude())
					setInclude(false) ;
				if (!parent.getDelete())
					setDelete(false) ;
			}
		}
	}
}
