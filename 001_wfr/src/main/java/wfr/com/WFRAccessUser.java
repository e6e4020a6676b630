/*
 * Represents a logged-in user: code, login, name, group memberships and the systems the user
 * manages. An expiry rule also decides whether a logon or request is refused. The expiry type
 * selects the rule: 'E' ends the access period and 'T' forces a password change once the stored
 * date plus the day count has passed. Root managers skip both checks. Two shared constants,
 * DEFAULT_USER and ANONYMOUS_USER, receive the default group in a static initializer.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

/**
 * 
 * Este objeto representa um usuário que tem acesso ao sistema, e carrega
 * consigo as permissões que este usuário possui, através do objeto WFRAccessGroup. 
 *
 */
public class WFRAccessUser implements Serializable
{
	private static final long serialVersionUID = -3881180274206593751L ;
	/**
	 * Its group is attached in the static initializer at the end of the class.
	 */
	public static final WFRAccessUser DEFAULT_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null) ;

	private int code ;
	private char type ;
	/**
	 * Day count added to date to get the deadline used by the expiry checks.
	 */
	private int days ;
	private String login ;
	private String name ;
	private Date date ; 
	private ArrayList<WFRAccessGroup> group ;
	private boolean manyGroups ;
	private boolean manager ;
	/**
	 * Keys are system codes given to setManagerOf; only key presence matters, and every value is
	 * an empty string.
	 */
	private HashMap<String, String> sysManager  ;
	private boolean internal ;
	
	public boolean isInternal()
	{
		return internal ;
	}

	public int getCode()
	{
		return code ;
	}
	
	/**
	 * The collections and flags are set before create runs, so the object is complete even though
	 * create only fills the identity and expiry fields.
	 */
	public WFRAccessUser(int code, String login, String name, char logtype, int expiration_days, java.sql.Date exp_date)
	{
		group = new ArrayList<WFRAccessGroup>() ;
		sysManager = new HashMap<String, String>() ;
		manager = false ;
		manyGroups = false ;
		internal = true ;
		create(code, login, name, logtype, expiration_days, exp_date) ;
	}

	public String getName()
	{
		return name ;
	}
	
	public boolean isManagerOf(String code)
	{
		return manager || sysManager.containsKey(code) ;
	}

	/**
	 * Returns the first group added, or null when the user has none.
	 */
	public WFRAccessGroup getGroup()
	{
		return group != null && group.size() > 0 ? group.get(0) : null ;
	}

	/**
	 * Only type 'E' is checked. The deadline is date plus days, and the user is rejected once the
	 * current time is past it; for example, a date on day D with days = 30 passes up to the same
	 * time on day D+30 and throws after that.
	 */
	public void checkAccessPeriodExpiredAtLogon() throws WFRUserNotLogged
	{
		if (!manager)
		{
			if (type == 'E')
			{
				Calendar con = Calendar.getInstance() ;
				con.setTime(date) ;
				con.add(Calendar.DAY_OF_MONTH, days) ;
				Calendar today = Calendar.getInstance() ;
				if (con.compareTo(today) < 0)
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED) ;
			}
		}
	}

	public void addGroup(WFRAccessGroup group)
	{
		this.group.add(group) ;
		// Recomputed on each add, so moreThanOneGroup turns true from the second group on.
		manyGroups = this.group.size() > 1 ;
	}

	public boolean moreThanOneGroup()
	{
		return manyGroups ;	
	}
	
	/**
	 * Replaces the whole list with this single group and clears the many-groups flag.
	 */
	public void setGroup(WFRAccessGroup group)
	{
		manyGroups = false ;
		this.group = new ArrayList<WFRAccessGroup>(1) ;
		this.group.add(group) ;
	}
		
	public String getLogin()
	{
		return login ;
	}

	public char getLoginType()
	{
		return type ;
	}

	public void setExpirationDate(java.sql.Date expiration_date)
	{
		// A null argument means the current time; otherwise only the millisecond value is kept in
		// a new Date.
		this.date = (expiration_date == null ? new Date() : new Date(expiration_date.getTime())) ;
	}

	public void create(int code, String login, String name, char logtype, int expiration_days, java.sql.Date date)
	{
		this.login = login ;
		this.name = name ;
		this.code = code ;
		this.type = logtype ;
		this.days = expiration_days ;
		if (date == null)
			this.date = new Date() ;
		else
			this.date = new Date(date.getTime()) ;
	}

	public void setExpirationDays(int days)
	{
		// -1 is read as 30 days.
		this.days = (days == -1 ? 30 : days) ;
	}

	public void setManagerOf(String system_code)
	{
		sysManager.put(system_code, "") ;
	}

	public void setRootManager(boolean value)
	{
		manager = value ;
	}

	public void setInternal(boolean value)
	{
		internal = value ;
	}

	/**
	 * Applies both logon checks at once. forLogin chooses the exception: at logon, type 'E' raises
	 * WFRUserNotLogged and type 'T' raises WFRMustChangePassword; otherwise both raise
	 * WFRAccessDenied with the same message.
	 */
	public void checkAccess(boolean forLogin) throws WFRUserNotLogged, WFRAccessDenied, WFRMustChangePassword
	{
		if (!manager)
		{
			if (type == 'E')
			{
				Calendar con = Calendar.getInstance() ;
				con.setTime(date) ;
				con.add(Calendar.DAY_OF_MONTH, days) ;
				Calendar today = Calendar.getInstance() ;
				if (con.compareTo(today) < 0)
				{
					if (forLogin)
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED) ;
					else
						throw new WFRAccessDenied(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED) ;
				}
			}
			else
				if (type == 'T')
				{
					Calendar con = Calendar.getInstance() ;
					con.setTime(date) ;
					con.add(Calendar.DAY_OF_MONTH, days) ;
					Calendar today = Calendar.getInstance() ;
					if (con.compareTo(today) < 0)
					{
						if (forLogin)
							throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD) ;
						else
							throw new WFRAccessDenied(ExceptionMessage.ERROR_CHANGE_PASSWORD) ;
					}
				}
		}
	}

	/**
	 * Returns the internal list itself, so changes made by a caller bypass the manyGroups
	 * bookkeeping in addGroup.
	 */
	public List<WFRAccessGroup> getGroups()
	{
		return group ;
	}
	
	public void refresh(DBConnection db) throws Exception
	{
	}

	public boolean isRootManager()
	{
		return manager ;
	}

	public void setExpirationType(char type)
	{
		this.type = type ;
	}

	public void checkMustChangePasswordAtLogon() throws WFRMustChangePassword
	{
		if (!manager)
		{
			if (type == 'T')
			{
				Calendar con = Calendar.getInstance() ;
				con.setTime(date) ;
				con.add(Calendar.DAY_OF_MONTH, days) ;
				Calendar today = Calendar.getInstance() ;
				if (con.compareTo(today) < 0)
					throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD) ;
			}
		}
	}
	
	public static final WFRAccessUser ANONYMOUS_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null) ;

	/**
	 * Runs after both constants are built because it comes after them in the source; placed above
	 * ANONYMOUS_USER, it would call addGroup on a null reference during class initialization.
	 */
	static
	{
		DEFAULT_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP) ;
		ANONYMOUS_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP) ;
	}
}
