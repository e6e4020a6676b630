package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Test fixture: a system with a code and no database (every system the program builds opens its
 * database first, and stops at the edition check) nor rule manager (WFRRuleManager stops at a hidden
 * string as its class loads).
 */
public class MemorySystem extends WFRSystem {

	public MemorySystem(String code) {
		this.code = code;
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
