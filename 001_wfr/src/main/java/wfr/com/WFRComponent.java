/*
 * Models one form component: a typed property map, event actions stored by event name, layout
 * offsets, and cached SQL column metadata. The constructor that takes a database connection loads
 * the component's property rows and event rows through parameterized queries. create() then copies
 * the recognised properties into the typed map and derives the parameter list, font, colour and
 * the cript/manager flags from them. The other constructors skip the database and build a
 * component from a field name, from a ready property map, or from given properties. Getters read
 * through getProperty, which falls back to the form's data source for FONTEDEDADOS, and
 * createSQLMetaData fills its column cache on first use.
 */
package wfr.com;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRComponent implements Cloneable, Serializable, ComponentInterface {
	
	/**
	 * Offset added to generated codes that fall below it, so getGenCode returns 90000000 or more
	 * for any non-negative hash.
	 */
	private static final int HIDDEN_FIELDS_INC_VALUE = 90000000;

	protected WFRImage image;
	/**
	 * Typed view of the properties; getProperty, toInt and the typed getters all read from it.
	 */
	protected Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();
	protected DBConnection db;
	protected String[] tables;
	/**
	 * Shared immutable empty map. addEvent must not be called on a component holding it, because
	 * put on this map throws UnsupportedOperationException.
	 */
	public static final Map<String,List<WFRAction>> EMPTY_ACTIONS = Collections.emptyMap();
	public boolean visible = true;
	/**
	 * Offset added to POSICAO_Y in getY; create resets it to 0.
	 */
	protected int top;
	protected String color = "";
	/**
	 * Set in createProperties from the TIPO property; when true, isCrypt and isPassword return
	 * true whatever the other properties say.
	 */
	protected boolean cript;
	protected int code;
	protected int tab = 1;
	protected int left;
	protected boolean onlyManager;
	protected boolean hidden;
	private static final long serialVersionUID = -2926302044046636030L;
	protected boolean ro;
	protected char type;
	protected WFRMetaData[] metadatas;
	/**
	 * Collects the dependent fields of every action passed to addEvent; canChange checks candidate
	 * field codes against it.
	 */
	protected ArrayList<String> dependentFields = new ArrayListCI<String>();
	protected int formCode;
	/**
	 * Null until createSQLMetaData runs; keys are upper-cased column names, matching the
	 * upper-casing in getSQLMetaData and containsSQLMetaData.
	 */
	protected Map<String, WFRMetaData> SQLMetaData;
	protected boolean required;
	/**
	 * Case-insensitive keys, so events named "onClick" and "ONCLICK" share one action list.
	 */
	protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);
	protected boolean hasDependence;
	protected WFRForm form;
	protected WFRField[] fields;
	protected WFRAppearance.WFRFont font;
	private static Logger logger = Logger.getLogger(WFRComponent.class);
	/**
	 * The parent form's data source, returned by getProperty for FONTEDEDADOS when the component's
	 * own value is missing or blank.
	 */
	protected String formConnectionProperty = "";
	protected ArrayList<String> parameters = new ArrayListCI<String>();
	/**
	 * Raw properties keyed by property description; setProperty writes to it as well as to the
	 * typed map when it is present.
	 */
	protected WebrunProperties componentProperties;
	/**
	 * Cache for getName, filled on the first call.
	 */
	protected String name;
	protected boolean onlyRootManager;

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		return actions;
	}
	
	public void setRequired(boolean required) {
		this.required = required;
	}

	@Override
	public WFRForm getForm() {
		return form;
	}

	// Derives a code from the form GUID and the field name, kept at or above the hidden fields range
	protected static synchronized int getGenCode(WFRForm form, String name) {
		String string;
		if (name != null) {
			// For example, the form GUID "G1" and the field "NAME" hash the string "G1NAME", so
			// the same field on the same form always gets the same code.
			string = form.getGuid() + name;
		} else {
			// With no name, a random suffix is appended, so two calls for the same form yield
			// different codes.
			string = form.getGuid() + (Math.random() * 101.0d);
		}
		int codGen = Math.abs(string.hashCode());
		// Example: an absolute hash of 12345 becomes 90012345, while a hash of 95000000 is kept as
		// it is.
		if (codGen < HIDDEN_FIELDS_INC_VALUE) {
			codGen += HIDDEN_FIELDS_INC_VALUE;
		}
		return codGen;
	}

	/**
	 * Returns false when this component's code is in the form's tabable-field list. The list is
	 * cached in htmlInterface per form code and loaded on demand; an IOException is logged and the
	 * method answers true.
	 */
	public Boolean isTabable(HTMLInterface htmlInterface) {
		boolean isTabable = true;
		ArrayList<WFRTabableField> tabableFieldList = (ArrayList<WFRTabableField>) htmlInterface.getTabableFieldMap().get(getForm().getCodeStr());
		try {
			// An empty cached list counts as not loaded, so a form with no entries is queried
			// again on every call.
			if (tabableFieldList == null || tabableFieldList.isEmpty()) {
				tabableFieldList = new ArrayList<WFRTabableField>();
				WFRTabable tabable = new WFRTabable(htmlInterface);
				tabable.loadTabableFieldMap(tabableFieldList, getForm().getCodeStr(), getForm().getSystem().getCode());
				htmlInterface.getTabableFieldMap().put(getForm().getCodeStr(), tabableFieldList);
			}
			// A probe that carries only this component's code is compared with the list entries
			// through contains.
			WFRTabableField tabableField = new WFRTabableField();
			tabableField.setCodigo(getCodeStr());
			isTabable = !tabableFieldList.contains(tabableField);
		} catch (IOException e) {
			logger.error(htmlInterface.getUser(), getForm().getSystem().getCode(), e.getMessage(), e);
		}
		return isTabable;
	}
	
	/**
	 * The empty property map means CAMPO is null, so getGenCode takes its random branch and each
	 * call yields a new code.
	 */
	public static WFRComponent getComponent(WFRForm form, char c) throws Exception {
		Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();
		return new WFRComponent(form, properties, c);
	}

	/**
	 * Appends the action to the list for the event, creating the list on first use. The action's
	 * dependent fields are merged into dependentFields without removing duplicates.
	 */
	public void addEvent(String evento, WFRAction action) {
		List<WFRAction> actions;
		if ((actions = this.actions.get(evento)) == null) {
			actions = new ArrayList<WFRAction>();
			this.actions.put(evento, actions);
		}
		actions.add(action);
		dependentFields.addAll(action.getDependentFields());
		dependentFields.trimToSize();
	}

	public void setOnlyManager(boolean onlyManager) {
		this.onlyManager = onlyManager;
	}

	/**
	 * For FONTEDEDADOS, a missing or blank value falls back to the form's data source. For any
	 * other property, only a missing key yields defaultValue, so a stored empty string is returned
	 * unchanged.
	 */
	public String getProperty(ComponentProperty componentProperty, String defaultValue) {
		if (componentProperty == ComponentProperty.FONTEDEDADOS) {
			String ret;
			return (ret = properties.get(componentProperty)) != null && ret.trim().length() != 0 ? ret : formConnectionProperty;
		} else {
			String ret;
			return (ret = properties.get(componentProperty)) != null ? ret : defaultValue;
		}
	}

	/**
	 * code, formCode and db must be set first, because the two loading methods below use them as
	 * query arguments.
	 */
	public WFRComponent(DBConnection db, WFRForm form, int code, char type) throws Exception {
		this.code = code;
		this.type = type;
		formCode = form.getCode();
		this.db = db;
		this.form = form;
		WebrunProperties props = createComponentProperties();
		// Fills this.actions through addEvent and returns that same map, which create then assigns
		// back to the field.
		Map<String, List<WFRAction>> actions = createComponentActions();
		create(db, form, props, actions);
	}

	public String getDescriptionSelecionados() {
		return Functions.translate(getProperty(ComponentProperty.DESCRICAO_SELECIONADOS), form, form.getSystem().getApplicationResources());
	}

	public String getStyleCss() {
		return getProperty(ComponentProperty.ESTILO_CSS).replaceAll(a.a(""), "");
	}

	public boolean getHidden() {
		return hidden;
	}

	public boolean isRequired() {
		return required;
	}

	public String[] getTables() {
		return tables;
	}

	/**
	 * Blank or missing yields d; otherwise the trimmed text is parsed, so " 1.5 " gives 1.5 and
	 * non-numeric text throws NumberFormatException.
	 */
	public double getPropertyAsDouble(ComponentProperty componentProperty, double d) {
		String ret;
		return (ret = getProperty(componentProperty, null)) != null && ret.trim().length() != 0 ? Double.parseDouble(ret.trim()) : d;
	}

	/**
	 * Reads the typed map directly, with no data-source fallback and no trimming. A missing or
	 * empty value yields def, "40" yields 40, and "40 " throws NumberFormatException.
	 */
	protected int toInt(ComponentProperty property, int def) {
		String value;
		if ((value = properties.get(property)) == null || value.length() == 0) {
			value = def + "";
		}
		return Integer.parseInt(value);
	}

	public String getField() {
		// getFields always returns at least one element, so a component without CAMPO gets ""
		// here.
		return getFields().length > 0 ? getFields()[0] : "";
	}

	public WFRAppearance.WFRFont getFont() {
		return font;
	}

	/**
	 * Resets the layout offsets and the read-only and hidden flags, starts a new parameter list,
	 * then lets createProperties fill the typed map and parameters. The actions are installed
	 * last.
	 */
	protected void create(DBConnection db, WFRForm form, WebrunProperties props, Map<String,List<WFRAction>> actions) throws Exception {
		this.db = db;
		top = 0;
		left = 0;
		ro = false;
		hidden = false;
		formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
		image = new WFRImage(form.getSystem(), db, props.getInt(a.a("")));
		// Replaces the list created by the field initializer, so parameters from any earlier load
		// are discarded.
		parameters = new ArrayList<String>();
		componentProperties = props;
		createProperties(props);
		this.actions = actions;
	}

	public int getHeight() {
		return toInt(ComponentProperty.ALTURA);
	}

	public int getY() {
		// Example: POSICAO_Y of 40 with top 0 gives 40; an unset POSICAO_Y counts as 0.
		return toInt(ComponentProperty.POSICAO_Y) + top;
	}

	public WFRComponent() {
	}
	
	public String getColor() {
		return color;
	}

	public String getPlaceholder() {
		if (getProperty(ComponentProperty.PLACE_HOLDER) == null && getProperty(ComponentProperty.PLACE_HOLDER).equals("")) {
			return null;
		} else {
			return Functions.translate(getProperty(ComponentProperty.PLACE_HOLDER), form, form.getSystem().getApplicationResources());
		}
	}

	/**
	 * True when fieldCode is one of the action dependencies or matches any bound field ignoring
	 * case. Hidden components of type 'Z' never answer true.
	 */
	public boolean canChange(String fieldCode) {
		boolean enable = dependentFields.contains(fieldCode);
		for (String field : getFields()) {
			enable |= field.equalsIgnoreCase(fieldCode);
		}
		return type != 'Z' && enable;
	}

	public boolean isCrypt() {
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("");
	}

	/**
	 * Requires createSQLMetaData to have run first, because SQLMetaData is null until then.
	 */
	public WFRMetaData getSQLMetaData(String codComponent) {
		return SQLMetaData.get(codComponent.toUpperCase());
	}

	public boolean isReadOnly() {
		return getProperty(ComponentProperty.APENAS_LEITURA).trim().compareToIgnoreCase(a.a("")) == 0 || ro;
	}

	public void setReadOnly(boolean ro) {
		this.ro = ro;
	}

	/**
	 * Keeps the typed map and the description-keyed raw properties in step, so both views report
	 * the new value.
	 */
	public void setProperty(ComponentProperty componentProperty, String property) {
		if (properties == null) {
			properties = new HashMap<ComponentProperty, String>();
		}
		properties.put(componentProperty, property);
		if (componentProperties != null) {
			componentProperties.put(componentProperty.getDescription(), property);
		}
	}

	public void setTables(String[] tables) {
		this.tables = tables;
	}

	/**
	 * Builds a hidden, database-free component for a single field. Its code is derived from the
	 * form GUID and the field name, and CAMPO and NOME are both set to that name.
	 */
	public WFRComponent(String field, WFRForm form) throws Exception {
		WebrunProperties props = new WebrunProperties();
		code = getGenCode(form, field);
		type = 'Z';
		this.form = form;
		formCode = form.getCode();
		props.put(ComponentProperty.CAMPO.getDescription(), field);
		props.put(ComponentProperty.NOME.getDescription(), field);
		// The db field is not assigned in this constructor, so create receives null here.
		create(db, form, props, EMPTY_ACTIONS);
		// Must follow create, which resets hidden to false.
		hidden = true;
	}

	public boolean isMultipleField() {
		return getFields().length > 1;
	}

	public double getPropertyAsDouble(ComponentProperty componentProperty) {
		return getPropertyAsDouble(componentProperty, 0);
	}

	public boolean getDependence() {
		return hasDependence;
	}

	/**
	 * An explicit TAMANHO wins; a TAMANHO of -1 counts as unset. Otherwise the grid widths of the
	 * metadata are summed, for example 100 + 50 gives 150, and with no metadata the width is 0.
	 */
	public int getWidth() {
		int width = -1;
		if ((width = toInt(ComponentProperty.TAMANHO, -1)) == -1) {
			if (metadatas != null) {
				width = 0;
				for (WFRMetaData metadata : metadatas) {
					width += metadata.getGridWidth();
				}
			} else {
				width = 0;
			}
		} 
		return width;
	}

	public boolean onlyRootManager() {
		return onlyRootManager;
	}

	public boolean isEnabled() {
		String enabled = getProperty(ComponentProperty.HABILITADO).trim().toLowerCase();
		return enabled.length() == 0 ? true : enabled.equals("");
	}

	public WebrunProperties getComponentProperties() {
		return componentProperties;
	}

	public int getSQLTypeProperty() {
		return toInt(ComponentProperty.TIPO_SQL, 0);
	}

	/**
	 * True as soon as one non-blank parameter has no match for Criteria.COMPONENT_PATTERN. Blank
	 * parameters are skipped, and an empty list gives false.
	 */
	public boolean hasDBAwareParamsDependence() {
		boolean hasDependence = false;
		for (String param : getParameters()) {
			if (param != null && param.trim().length() > 0) {
				Matcher matcher = Criteria.COMPONENT_PATTERN.matcher(param.trim());
				if (!matcher.find()) {
					hasDependence = true;
					break;
				}
			}
		}
		return hasDependence;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public int getX() {
		return toInt(ComponentProperty.POSICAO_X) + left;
	}

	@Override
	public List<WFRAction> getActions(String event) {
		return actions.get(event);
	}

	public String getCodeStr() {
		return String.valueOf(code);
	}

	/**
	 * Refreshes only the FONTEDEDADOS fallback; the form field and formCode stay as they were.
	 */
	public void defineParentForm(WFRForm form) {
		formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
	}

	public List<String> getParameters() {
		return parameters;
	}

	protected int toInt(ComponentProperty cp) {
		return toInt(cp, 0);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setMetaDatas(WFRMetaData[] metadatas) {
		this.metadatas = metadatas;
	}

	/**
	 * Builds the column cache once. An empty SQL property gives an empty map; with SQL set but db
	 * null, the cache stays null and null is returned.
	 */
	public Map<String, WFRMetaData> createSQLMetaData(DBConnection db)  {
		String sql = "";
		if (SQLMetaData == null) {
			if (getProperty(ComponentProperty.SQL).length() == 0) {
				SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
			} else if (db != null) {
				SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
				try {
					String datasource = getProperty(ComponentProperty.FONTEDEDADOS);
					// Switches to the connection for the component's own data source before
					// running the metadata query.
					db = db.getDBConnection(datasource);
					sql = getProperty(ComponentProperty.SQL);
					ResultSet rs = db.getResultSet4Metadata(sql);
					try {
						for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
							// Binary columns are left out of the cache. Each remaining column is
							// labelled with its field description when the system knows the field,
							// and with the column name otherwise.
							if (!WFRData.isBinary(rs, rs.getMetaData().getColumnName(column))) {
								WFRField fieldTmp;
								// With a data source set, the table name is prefixed with it
								// before the field lookup.
								if (datasource.length() > 0) {
									fieldTmp = form.getSystem().getField(rs.getMetaData().getSchemaName(column), datasource + "" + rs.getMetaData().getTableName(column), rs.getMetaData().getColumnName(column));
								} else {
									fieldTmp = form.getSystem().getField(rs.getMetaData().getSchemaName(column), rs.getMetaData().getTableName(column), rs.getMetaData().getColumnName(column));
								}
		
								String fieldLabel = rs.getMetaData().getColumnName(column);
								if (fieldTmp != null) {
									fieldLabel = fieldTmp.getDescription();
								}		
								WFRMetaData metadata = new WFRMetaData(rs.getMetaData().getColumnName(column), fieldLabel, rs.getMetaData().getColumnDisplaySize(column), getProperty(ComponentProperty.SQL), rs, datasource);
								metadata.setDataType(form.getSystem(), rs);
								SQLMetaData.put(rs.getMetaData().getColumnName(column).toUpperCase(), metadata);
							}
						}
					} finally {
						DBConnection.close(rs);
					}
				} catch (Exception e) {
					logger.info("", getForm().getSystem().getCode(), sql);
					logger.error("", getForm().getSystem().getCode(), e);
				}
			}
		}
		return SQLMetaData;
	}

	/**
	 * Uses the caller's map directly as the typed properties. componentProperties stays null, so
	 * setProperty updates only the typed map.
	 */
	public WFRComponent(WFRForm form, Map<ComponentProperty, String> properties, char type) throws Exception {
		top = 0;
		left = 0;
		ro = false;
		code = getGenCode(form, properties.get(ComponentProperty.CAMPO));
		formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
		formCode = code;
		this.form = form;
		image = null;
		this.type = type;
		this.properties = properties;
	}

	public List<String> getDependentFields() {
		return dependentFields;
	}

	public boolean isVisible() {
		String visible = getProperty(ComponentProperty.VISIVEL).trim().toLowerCase();
		return visible.length() == 0 ? true : visible.equals("");
	}

	public int getTab() {
		return tab;
	}

	public boolean onlyManager() {
		return onlyManager;
	}

	public char getType() {
		return type;
	}
	
	public void setOnlyRootManager(boolean onlyRootManager) {
		this.onlyRootManager = onlyRootManager;
	}

	/**
	 * The field name must match exactly, including case; with no match, the first data field is
	 * returned. setDataFields must have been called, or the loop fails on the null array.
	 */
	public WFRField getDataField(String s) {
		for (WFRField dataField : fields) {
			if (dataField.getField().equals(s)) {
				return dataField;
			}
		}
		return getDataField();
	}

	/**
	 * Appends parameters from three parameter properties. Each is split into lines, and for each
	 * value containing the marker, only the text after its first occurrence is kept. Duplicates
	 * are not removed.
	 */
	protected void findMoreParameters() {
		if (getProperty(ComponentProperty.PARAMETROS).length() > 0) {
			Map<?, ?> params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS), "\n", "");
			Object vals[] = params.values().toArray();
			for (int i = 0; i < vals.length; i++) {
				String val = (String) vals[i];
				if (val.indexOf(a.a("")) != -1) {
					val = val.substring(val.indexOf(a.a("")) + 1);
				}
				parameters.add(val);
			}
		}
		if (getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0) {
			Map<?, ?> params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_PRINCIPAL), "\n", "");
			Object vals[] = params.values().toArray();
			for (int i = 0; i < vals.length; i++) {
				String val = (String) vals[i];
				if (val.indexOf(a.a("")) != -1) {
					val = val.substring(val.indexOf(a.a("")) + 1);
				}
				parameters.add(val);
			}
		}
		if (getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0) {
			Map<?, ?> params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_SELECIONADOS), "\n", "");
			Object vals[] = params.values().toArray();
			for (int i = 0; i < vals.length; i++) {
				String val = (String) vals[i];
				if (val.indexOf(a.a("")) != -1) {
					val = val.substring(val.indexOf(a.a("")) + 1);
				}
				parameters.add(val);
			}
		}
		parameters.trimToSize();
	}

	/**
	 * Blank or missing yields i; otherwise the trimmed text is parsed as an integer.
	 */
	public int getPropertyAsInt(ComponentProperty componentProperty, int i) {
		String ret;
		return (ret = getProperty(componentProperty, null)) != null && ret.trim().length() != 0 ? Integer.parseInt(ret.trim()) : i;
	}

	public boolean hasFormReference() {
		return getProperty(ComponentProperty.CODIGO_FORM).length() != 0 && !getProperty(ComponentProperty.CODIGO_FORM).equals("");
	}

	public String getDescriptionPrincipal() {
		return Functions.translate(getProperty(ComponentProperty.DESCRICAO_PRINCIPAL), form, form.getSystem().getApplicationResources());
	}

	public String getDescription() {
		return Functions.translate(getProperty(ComponentProperty.DESCRICAO), form, form.getSystem().getApplicationResources());
	}

	/**
	 * Replaces the whole list with the SQL parameters, which drops anything findMoreParameters
	 * appended.
	 */
	public void findParameters() {
		parameters = (ArrayList<String> ) WFRData.getParams(getProperty(ComponentProperty.SQL));
	}

	/**
	 * Reads this component's property rows for code and formCode. Keys are trimmed and values are
	 * stored as read.
	 */
	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties componentProperties = new WebrunProperties();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), this.code, formCode);
			while (rs.next()) {
				componentProperties.put(rs.getString(a.a("")).trim(), rs.getString(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}
		return componentProperties;
	}

	/**
	 * For each event row, the event's property rows are loaded into a fresh property set.
	 * EXECUTE_RULE actions also look up their rule and store an extra property from it; when the
	 * rule lookup finds no row, the action is dropped. Every other action goes through addEvent,
	 * which also gathers its dependent fields.
	 */
	protected Map<String, List<WFRAction>> createComponentActions() throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), this.code, formCode);
			while (rs.next()) {
				WebrunProperties eventsProperties = new WebrunProperties();
				ResultSet rs2 = null;
				try {
					rs2 = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")), formCode, this.code, rs.getString(a.a("")));
					while (rs2.next()) {
						eventsProperties.put(rs2.getString(a.a("")), rs2.getString(a.a("")));
					}
				} finally {
					DBConnection.close(rs2);
				}
				boolean withRule = true;
				if (ActionType.getByCode(rs.getInt(a.a(""))) == ActionType.EXECUTE_RULE) {
					rs2 = null;
					try {
						rs2 = db.getResultSetParameterized(a.a(""), eventsProperties.getString(a.a("")));
						if (rs2.next()) {
							eventsProperties.put(a.a(""), rs2.getString(a.a("")));
						} else {
							withRule = false;
						}
					} finally {
						DBConnection.close(rs2);
					}
				}
				if (withRule) {
					WFRAction eventAction = new WFRAction(ActionType.getByCode(rs.getInt(a.a(""))), rs.getString(a.a("")), eventsProperties);
					addEvent(rs.getString(a.a("")), eventAction);
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		return actions;
	}

	/**
	 * Blank or missing yields b; otherwise the answer comes from a case-insensitive comparison of
	 * the trimmed text.
	 */
	public boolean getPropertyAsBool(ComponentProperty componentProperty, boolean b) {
		String ret;
		return (ret = getProperty(componentProperty, null)) != null && ret.trim().length() != 0 ? ret.trim().equalsIgnoreCase("") : b;
	}

	public boolean containsSQLMetaData(String key) {
		// Returns false until createSQLMetaData has built the cache; the key is upper-cased like
		// the stored keys.
		return SQLMetaData != null && SQLMetaData.containsKey(key.toUpperCase());
	}

	public int getPropertyAsInt(ComponentProperty componentProperty) {
		return getPropertyAsInt(componentProperty, 0);
	}

	public boolean getPropertyAsBool(ComponentProperty componentProperty) {
		return getPropertyAsBool(componentProperty, false);
	}

	public boolean isPassword() {
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("")
				|| getProperty(ComponentProperty.SENHA).trim().equalsIgnoreCase("");
	}

	/**
	 * Splitting an empty CAMPO gives one empty element, so getFields()[0] always exists and
	 * isDBAware is false for an unbound component.
	 */
	public String[] getFields() {
		return getProperty(ComponentProperty.CAMPO).split(a.a(""));
	}

	public boolean isDBAware() {
		return getFields()[0].length() > 0;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns null when setDataFields was never called or was given an empty array.
	 */
	public WFRField getDataField() {
		if (fields != null && fields.length > 0) {
			return fields[0];
		}
		return null;
	}

	/**
	 * Only keys known to ComponentProperty.getByDescription are copied into the typed map. The SQL
	 * key replaces the parameter list, while two other keys append to it. A font left at all
	 * defaults becomes null, and an empty colour becomes null.
	 */
	private void createProperties(WebrunProperties componentProperties) throws Exception {
		for (Iterator<String> iterator = componentProperties.keySey().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			ComponentProperty componentProperty = ComponentProperty.getByDescription(key);
			if (componentProperty != null) {
				properties.put(componentProperty, componentProperties.getString(key));
				if (key.equalsIgnoreCase("SQL")) {
					parameters = (ArrayList<String> ) WFRData.getParams(componentProperties.getString(key));
				}
				if (key.equalsIgnoreCase(a.a(""))) {
					parameters.addAll(WFRData.getParams(componentProperties.getString(key)));
				}
				if (key.equalsIgnoreCase(a.a(""))) {
					parameters.addAll(WFRData.getParams(componentProperties.getString(key)));
				}
				if (key.equalsIgnoreCase(a.a(""))) {
					font = WFRAppearance.getFont(componentProperties.getString(key));
					if (font != null && font.FONT.length() > 0 && font.FONT.equals(a.a(""))
							&& font.SIZE.length() > 0 && font.SIZE.equals(a.a(""))
							&& (font.COLOR != null && font.COLOR.length() == 0) && !font.BOLD && !font.ITALIC && !font.STRIKEOUT
							&& !font.UNDERLINE) {
						font = null;
					}
				}
				if (key.equalsIgnoreCase(ComponentProperty.COR.getDescription())) {
					color = WFRAppearance.getColor(componentProperties.getString(key));
					if (color != null && color.length() == 0) {
						color = null;
					}
				}
				// The manager flags and cript are derived from the TIPO text only when that text
				// is present.
				if (key.equalsIgnoreCase(ComponentProperty.TIPO.getDescription()) && componentProperties.getString(key) != null) {
					if (componentProperties.getString(key).startsWith("")) {
						cript = componentProperties.getString(key).contains(a.a(""));
						onlyRootManager = componentProperties.getString(key).contains(a.a(""));
						onlyManager = componentProperties.getString(key).contains(a.a(""));
					}
				}
			}
		}
		// Runs after every key is processed, so the three parameter properties are already in the
		// typed map.
		findMoreParameters();
	}

	/**
	 * Cached on the first call, so a later setProperty for NOME is not seen. An empty NOME gives a
	 * fixed prefix followed by the code.
	 */
	public String getName() {
		if (name == null) {
			name = getProperty(ComponentProperty.NOME);
			if (name.length() == 0) {
				name = a.a("") + this.code;
			}
		}
		return name;
	}

	public void setDataFields(WFRField[] dataFields) {
		this.fields = dataFields;
	}

	public void setDependence(boolean b) {
		hasDependence = b;
	}

	@Override
	public String getProperty(ComponentProperty componentProperty) {
		return getProperty(componentProperty, "");
	}

	/**
	 * Assigns no code, type or form field; only create's work applies, and the actions start as an
	 * empty case-insensitive map.
	 */
	public WFRComponent(DBConnection db, WFRForm form, WebrunProperties props) throws Exception {
		create(db, form, props, new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER));
	}

	public WFRMetaData[] getMetaDatas() {
		return metadatas;
	}

	public WFRField[] getDataFields() {
		return fields;
	}
}
