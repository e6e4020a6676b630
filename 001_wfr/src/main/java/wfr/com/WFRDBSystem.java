/*
 * Loads a system's definition from its own database through parameterized queries keyed by the
 * real system code. Properties are merged from a header row and then from name/value rows, and the
 * system events are loaded next into a case-insensitive map of action lists. Forms and reports are
 * cached lazily in synchronized lookups, keyed by code or by GUID or name, and can be evicted and
 * reloaded. getRows is the shared helper that turns any query into a list of property rows keyed
 * by column name.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * A system whose definition (properties, events, data types, data dictionary, menus, forms and reports)
 * is read from its database.
 */
public class WFRDBSystem extends WFRSystem {

	private static Logger logger = Logger.getLogger(WFRDBSystem.class);

	/** System events */
	protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);

	public WFRDBSystem(WFREFile file, boolean reloading) throws Exception {
		// The flag is stored before create runs, so it is already set for everything create calls.
		this.reloading = reloading;
		create(file);
	}

	/**
	 * Returns the rows of a query, each as properties named after its columns.
	 */
	static List<WebrunProperties> getRows(DBConnection db, String sql, Object... params) throws Exception {
		// Always returns a list, empty when the query yields nothing; each row copies every column
		// under its metadata column name.
		List<WebrunProperties> rows = new ArrayList<WebrunProperties>();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(sql, params);
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				WebrunProperties row = new WebrunProperties();
				for (int column = 1; column <= metaData.getColumnCount(); column++) {
					row.putRsObject(metaData.getColumnName(column), rs);
				}
				rows.add(row);
			}
		} finally {
			// Closed in finally so the result set is released even when a row fails to convert.
			DBConnection.close(rs);
		}
		return rows;
	}

	@Override
	protected void createSystemProperties() throws Exception {
		List<WebrunProperties> rows = getRows(db, a.a(""), realCode);
		if (!rows.isEmpty()) {
			// Header values go in first, so a same-named entry from the name/value rows below
			// replaces them; for example, a header value 1 and a row value 2 for one name leave 2.
			properties.putAll(rows.get(0));
		}
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), realCode);
			while (rs.next()) {
				// Names are trimmed but values are stored as read.
				properties.put(rs.getString(a.a("")).trim(), rs.getString(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}
		// Events are loaded only after all properties are in place.
		createSystemActions();
	}

	/**
	 * Loads the system events and the parameters of their actions.
	 */
	private void createSystemActions() throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), realCode);
			while (rs.next()) {
				WebrunProperties parameters = new WebrunProperties();
				ResultSet rs2 = null;
				try {
					// A nested query per event row reads that action's parameters, keyed by an
					// integer from the outer row; each action gets its own parameter set.
					rs2 = db.getResultSetParameterized(a.a(""), realCode, rs.getInt(a.a("")));
					while (rs2.next()) {
						parameters.put(rs2.getString(a.a("")), rs2.getString(a.a("")));
					}
				} finally {
					// The inner result set is closed before the outer cursor moves on, so only two
					// are ever open at once.
					DBConnection.close(rs2);
				}
				String event = rs.getString(a.a(""));
				List<WFRAction> list = actions.get(event);
				// The list for an event is created the first time that event name appears.
				if (list == null) {
					list = new ArrayList<WFRAction>();
					actions.put(event, list);
				}
				// An unknown action code becomes UNKNOW through ActionType.getByCode.
				list.add(new WFRAction(ActionType.getByCode(rs.getInt(a.a(""))), event, parameters));
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	@Override
	public String getProperty(ComponentProperty code) {
		return properties.getString(code.getDescription(), true);
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		// Returns the internal map itself, so a caller that changes it changes the system's
		// events.
		return actions;
	}

	@Override
	public List<WFRAction> getActions(String junction) {
		// Returns null when the event has no actions.
		return actions.get(junction);
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		return getRows(db, a.a(""), realCode);
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		return getRows(db, a.a(""), realCode);
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection db) throws Exception {
		return WFRMenu.getListMenu(db, this);
	}

	/**
	 * Forms are loaded when first asked for; the system's initial form is loaded with the system.
	 */
	@Override
	protected List<WFRForm> createFormList() throws Exception {
		List<WFRForm> list = new ArrayList<WFRForm>();
		String formCode = getProperty(ComponentProperty.CODIGO_FORM);
		// Only the initial form is loaded up front; a non-numeric, zero or negative code gives an
		// empty list, while "12" loads form 12.
		if (Functions.isNumeric(formCode) && Integer.parseInt(formCode) > 0) {
			list.add(new WFRDBForm(this, db, Integer.parseInt(formCode)));
		}
		return list;
	}

	/**
	 * Loads a form by its code or GUID; returns null when the database holds no such form.
	 */
	@Override
	protected synchronized WFRForm loadForm(DBConnection db, String formCode) throws Exception {
		// Looks in the code cache first and then treats the key as a GUID.
		WFRForm form = forms.containsKey(formCode) ? forms.get(formCode) : formsByGuid.get(formCode);
		if (form == null) {
			int code = -1;
			if (Functions.isNumeric(formCode)) {
				// A numeric key counts only if the query finds a row; otherwise the code stays -1.
				code = getRows(db, a.a(""), Integer.parseInt(formCode)).isEmpty() ? -1 : Integer.parseInt(formCode);
			} else {
				ResultSet rs = null;
				try {
					rs = db.getResultSetParameterized(a.a(""), formCode);
					if (rs.next()) {
						// A non-numeric key is looked up as a GUID, and the first column of the
						// first row is taken as the form code.
						code = rs.getInt(1);
					}
				} finally {
					DBConnection.close(rs);
				}
			}
			if (code >= 0) {
				form = new WFRDBForm(this, db, code);
				// Forms found are cached by addForm, so later calls return the same instance
				// without a query.
				addForm(form);
			}
		}
		return form;
	}

	@Override
	public synchronized void reloadForm(String code, DBConnection db) throws Exception {
		WFRForm form = forms.containsKey(code) ? forms.get(code) : formsByGuid.get(code);
		if (form != null) {
			// Both cache entries are dropped by the form's own code and GUID, so a reload by
			// either key evicts both; if the form no longer exists it simply stays gone.
			forms.remove(form.getCodeStr());
			formsByGuid.remove(form.getGuid());
		}
		loadForm(db, code);
	}

	/**
	 * Returns the system's initial form.
	 */
	@Override
	public WFRForm getForm() {
		String formCode = getProperty(ComponentProperty.CODIGO_FORM);
		try {
			// An empty property yields null; any lookup failure is logged and also yields null
			// instead of propagating.
			return formCode.length() > 0 ? getForm(formCode, db) : null;
		} catch (Exception e) {
			logger.error("", code, e);
			return null;
		}
	}

	@Override
	public synchronized WFRReport getReport(String code, DBConnection db) throws Exception {
		// Numeric codes use the reports cache and other keys use the name cache; "15" and "Sales"
		// therefore live in different maps.
		HashMap<String, Object> cache = Functions.isNumeric(code) ? reports : reportsByName;
		Object report = cache.get(code);
		if (report instanceof WFRMenuReport) {
			// Menu report entries are asked each time, with the caller's connection.
			return ((WFRMenuReport) report).getReport(db);
		}
		if (report == null) {
			report = WFRReportFactory.getInstance(this, code, db);
			// A newly built report is cached under the same key it was requested by.
			cache.put(code, report);
		}
		return (WFRReport) report;
	}

	@Override
	public synchronized void reloadReport(String code) throws Exception {
		Object report = Functions.isNumeric(code) ? reports.get(code) : reportsByName.get(code);
		if (report instanceof WFRMenuReport) {
			((WFRMenuReport) report).reload();
		} else {
			// The code is removed from both caches, whichever one held it.
			reports.remove(code);
			reportsByName.remove(code);
		}
	}

	/**
	 * Stores a sub-connection's file where the system reads it at start and, when asked, connects it now.
	 */
	@Override
	public void updateSubconection(Integer code, String name, WFREFile file, Boolean reload) throws Exception {
		ComponentProperty property = ComponentProperty.getByDescription(a.a("") + code + a.a(""));
		// A non-empty configured property value names the connection; otherwise the file name is
		// used.
		String conKey = property != null && getProperty(property).length() > 0 ? getProperty(property) : file.getName();
		file.saveOtherCopy(new File(WFRConfig.configDir() + a.a("") + getFolderSettingsCode() + a.a(""), conKey + a.a("")));
		// Only an explicit TRUE reconnects; null or FALSE only stores the file copy.
		if (Boolean.TRUE.equals(reload)) {
			db.createSubconnection(conKey, file);
			// The new sub-connection is created before the list is saved, so the saved list and
			// the refreshed names include it.
			subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + getCode() + a.a(""));
			subConnectionsName = new ArrayList<String>(db.getSubConnections().keySet());
		}
	}
}
