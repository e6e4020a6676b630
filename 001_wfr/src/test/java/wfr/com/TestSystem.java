/*
 * Sets the protected fields of WFRSystem directly instead of loading anything, so the tests can
 * build WFRAccess and WFRDataType objects around it. Every loader and lookup is overridden to
 * return an empty collection, null or nothing, and getProperty reads from the inherited properties
 * field.
 */
package wfr.com;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * A system for the tests: no database connection can be opened here (the edition check of
 * DBConnection refuses), so the system is made with its code alone and holds no definitions.
 */
public class TestSystem extends WFRSystem {

	public TestSystem(String code) {
		this.code = code;
		// realCode is the first three characters, so the code needs at least three or substring
		// throws; e.g. ABC gives ABC and ABCD also gives ABC.
		this.realCode = code.substring(0, 3);
		// An empty list rather than null.
		this.externalForms = new java.util.ArrayList<String>();
	}

	public TestSystem(String code, boolean groupsDefaultPermission) {
		this(code);
		// The flag WFRAccessTest switches to check how the permissions of several groups merge.
		this.useGroupsDefaultPermission = groupsDefaultPermission;
	}

	public void reloadForm(String code, DBConnection db) {
	}

	protected List<WFRForm> createFormList() {
		return Collections.emptyList();
	}

	protected List<WebrunProperties> createSystemDataTypes() {
		return Collections.emptyList();
	}

	protected List<WFRMenu> createSystemMenus(DBConnection db) {
		return Collections.emptyList();
	}

	protected List<WebrunProperties> createSystemDataDictionary() {
		return Collections.emptyList();
	}

	protected void createSystemProperties() {
	}

	protected WFRForm loadForm(DBConnection db, String formCode) {
		return null;
	}

	public void updateSubconection(Integer code, String name, WFREFile file, Boolean reload) {
	}

	public Map<String, List<WFRAction>> getAllActions() {
		return Collections.emptyMap();
	}

	public List<WFRAction> getActions(String junction) {
		// Answers null, not an empty list.
		return null;
	}

	public WFRForm getForm() {
		return null;
	}

	public WFRReport getReport(String code, DBConnection db) {
		return null;
	}

	public void reloadReport(String code) {
	}

	public String getProperty(ComponentProperty code) {
		// Reads the inherited properties by the property's description.
		return properties.getString(code.getDescription(), true);
	}
}
