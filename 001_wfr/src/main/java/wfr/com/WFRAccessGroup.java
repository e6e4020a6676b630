/*
 * Holds one access group: its code, description, member users, and permissions kept in four maps
 * by target kind: form, report, menu and form component. setPermission routes a permission to the
 * map chosen by its type letter. getPermission reads back from one map, chosen by which arguments
 * are non-null. Groups sort by description.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

public class WFRAccessGroup implements Comparable<WFRAccessGroup>, Serializable{

	private static final long						serialVersionUID	= -3269840155872691529L;

	/**
	 * Shared static instance created when the class loads.
	 */
	public static final WFRAccessGroup				DEFAULT_GROUP		= new WFRAccessGroup("", a.a(""));

	private String									code;
	private String									description;
	/**
	 * Plain list, so the same user can be added twice. getUsers returns this list itself, so
	 * changes made by callers show here.
	 */
	private List<WFRAccessUser>						users				= new ArrayList<WFRAccessUser>();
	private HashMap<String, WFRAccessPermission>	formPerms;
	private HashMap<String, WFRAccessPermission>	repPerms;
	private HashMap<String, WFRAccessPermission>	menuPerms;
	/**
	 * Keys join form and component with '@', e.g. form "F1" and component "btn" give "F1@btn".
	 */
	private HashMap<String, WFRAccessPermission>	comPerms			= new HashMap<String, WFRAccessPermission>();

	/**
	 * Uses List.indexOf, so matching follows WFRAccessUser's equals.
	 */
	public boolean hasUser(WFRAccessUser user){
		return users.indexOf(user) != -1;
	}

	public void addUser(WFRAccessUser user){
		users.add(user);
	}

	public List<WFRAccessUser> getUsers(){
		return users;
	}

	/**
	 * Orders by description only; both descriptions must be non-null.
	 */
	@Override
	public int compareTo(WFRAccessGroup g){
		return description.compareTo(g.getDescription());
	}

	public WFRAccessGroup(String code, String description){
		formPerms = new HashMap<String, WFRAccessPermission>();
		repPerms = new HashMap<String, WFRAccessPermission>();
		menuPerms = new HashMap<String, WFRAccessPermission>();
		this.code = code;
		this.description = description;
	}

	public WFRAccessPermission getFormPermission(String wfrform){
		return formPerms.get(wfrform);
	}

	public WFRAccessPermission getReportPermission(String report){
		return repPerms.get(report);
	}

	public WFRAccessPermission getMenuPermission(String menu){
		return menuPerms.get(menu);
	}

	public WFRAccessPermission getComponentPermission(String wfrform, String wfrcomponent){
		return comPerms.get(wfrform + '@' + wfrcomponent);
	}

	/**
	 * Only one map is consulted, by precedence menu, report, form plus component, then form. For
	 * example, a call with both a menu and a form looks only at the menu. All arguments null gives
	 * null.
	 */
	public WFRAccessPermission getPermission(String wfrform, String wfrcomponent, String report, String menu){
		WFRAccessPermission perm = null;
		if (menu != null) perm = getMenuPermission(menu);
		else if (report != null) perm = getReportPermission(report);
		else if (wfrform != null && wfrcomponent != null) perm = getComponentPermission(wfrform, wfrcomponent);
		else if (wfrform != null) perm = getFormPermission(wfrform);
		return perm;
	}

	public synchronized void setPermission(WFRAccessPermission perm){
		// Types other than F, R, C and M are ignored without error. Writers synchronize on the
		// group, but readers do not.
		switch (perm.getType()){
			case 'F':
				setFormPermission(perm.getForm(), perm);
				return;

			case 'R':
				setReportPermission(perm.getReport(), perm);
				return;

			case 'C':
				setComponentPermission(perm.getForm(), perm.getComponent(), perm);
				return;

			case 'M':
				setMenuPermission(perm.getMenu(), perm);
				return;

			default:
				return;

		}
	}

	public synchronized void setFormPermission(String wfrform, WFRAccessPermission perm){
		formPerms.put(wfrform, perm);
	}

	public synchronized void setReportPermission(String report, WFRAccessPermission perm){
		repPerms.put(report, perm);
	}

	public synchronized void setMenuPermission(String menu, WFRAccessPermission perm){
		menuPerms.put(menu, perm);
	}

	public synchronized void setComponentPermission(String wfrform, String wfrcomponent, WFRAccessPermission perm){
		comPerms.put(wfrform + '@' + wfrcomponent, perm);
	}

	public String getCode(){
		return code;
	}

	public String getDescription(){
		return description;
	}
}
