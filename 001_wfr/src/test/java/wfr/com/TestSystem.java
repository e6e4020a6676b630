package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Test helper: a system object with nothing loaded (no system file, no database), for the parts that
 * compute in memory once a system exists. Its definition hooks answer nothing.
 */
class TestSystem extends WFRSystem {

	TestSystem(String code, boolean groupsDefaultPermission) {
		this.code = code;
		this.realCode = code;
		this.useGroupsDefaultPermission = groupsDefaultPermission;
	}

	public void reloadForm(String code, DBConnection db) {}
	protected List<WFRForm> createFormList() { return null; }
	protected List<WebrunProperties> createSystemDataTypes() { return null; }
	protected List<WFRMenu> createSystemMenus(DBConnection db) { return null; }
	protected List<WebrunProperties> createSystemDataDictionary() { return null; }
	protected void createSystemProperties() {}
	protected WFRForm loadForm(DBConnection db, String formCode) { return null; }
	public void updateSubconection(Integer code, String name, WFREFile file, Boolean reload) {}
	public Map<String, List<WFRAction>> getAllActions() { return null; }
	public List<WFRAction> getActions(String junction) { return null; }
	public WFRForm getForm() { return null; }
	public WFRReport getReport(String code, DBConnection db) { return null; }
	public void reloadReport(String code) {}
	public String getProperty(ComponentProperty code) { return ""; }
}
