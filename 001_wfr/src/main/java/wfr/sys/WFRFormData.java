/*
 * Collects the field values of one form record being inserted or updated as an ordered list of
 * items, and that order fixes the order of the SQL parameters. Items come from add or fill, which
 * ask the cursor whether a column is auto-increment and whether its value differs from the current
 * row; getValues and setParams then bind only the changed, non-auto-increment values.
 * updateResultSet and updateResultSetWithChanged copy values back into the cursor, the latter only
 * for items touched through changeValue since its last call. executeTrigger and executeRule run
 * the form's trigger procedure and server rule, and both are skipped when cached updates are on or
 * there is no form.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.util.Functions;

/**
 * Campos de um registro do formulário em edição: valores a gravar, parâmetros do SQL,
 * triggers e regras dos eventos do formulário.
 */
public class WFRFormData {

	/**
	 * Used by executeRule to classify each rule parameter, tried in the order LITERAL_PATTERN,
	 * FIELD_NO_DBAWARE_PATTERN, FIELD_PATTERN; group 1 of the first match gives the literal or the
	 * field name.
	 */
	public static final Pattern FIELD_NO_DBAWARE_PATTERN = Pattern.compile(a.a(""));
	public static final Pattern LITERAL_PATTERN = Pattern.compile(a.a(""));
	private static final Pattern FIELD_PATTERN = Pattern.compile(a.a(""));

	/**
	 * Campo do formulário; changed: entra no SQL de inclusão/alteração. Um item sem componente é só
	 * parâmetro do SQL (ex.: chave antiga no UPDATE) e não vai para o cursor.
	 */
	public static class FormFieldItem {
		/**
		 * Column name; getItem compares it ignoring case.
		 */
		public String field;
		/**
		 * Worked out in add from the cursor's metadata; getValues leaves such items out and
		 * getAutoincField returns the first of them.
		 */
		public boolean autoinc;
		public boolean changed;
		/**
		 * May hold a Data object: updateResultSet skips those, while updateResultSetWithChanged
		 * passes them through Data.getObject.
		 */
		private Object value;
		private WFRComponent component;
		/**
		 * Set only by changeValue and cleared by updateResultSetWithChanged, so it marks values
		 * not yet written back to the cursor; fill with overwrite does not set it.
		 */
		private boolean modified;

		/**
		 * Private, so items are only made by add, which works out autoinc and changed first.
		 */
		private FormFieldItem(String field, Object value, WFRComponent component, boolean autoinc, boolean changed) {
			this.field = field;
			this.value = value;
			this.component = component;
			this.autoinc = autoinc;
			this.changed = changed;
		}
	}

	/**
	 * No duplicate check: a second add of the same field appends a second item, and getItem,
	 * getValue and changeValue then reach only the first.
	 */
	private List<FormFieldItem> items = new ArrayList<FormFieldItem>();
	/**
	 * May be null: add then treats every field as changed and not auto-increment, and
	 * updateResultSetWithChanged may fetch it later from the form's ResultSetProperties.
	 */
	private WFRResultSet rs;
	private HttpServletRequest request;
	private WFRForm form;
	private WFRData data;
	private PrintWriter out;
	private boolean developmentMode;
	/**
	 * Default for executeTrigger and executeRule; when true, both return without running anything.
	 */
	private boolean cached;
	/**
	 * Read back by both getSQL and getInsertSQL.
	 */
	private String sql;

	/**
	 * Leaves rs, form, data and request null, so add marks every field changed, fill does nothing
	 * and triggers and rules are skipped.
	 */
	public WFRFormData() {
	}

	public WFRFormData(WFRResultSet rs, HttpServletRequest request, WFRForm form, WFRData data, PrintWriter out) {
		this.rs = rs;
		this.request = request;
		this.form = form;
		this.data = data;
		this.out = out;
	}

	/**
	 * Same as add with checkChanged true.
	 */
	public void add(String field, Object value, WFRComponent component) {
		add(field, value, component, true);
	}

	/**
	 * @param checkChanged
	 *            true: o campo só entra no SQL se o valor difere do registro lido do cursor; false: entra sempre
	 */
	public void add(String field, Object value, WFRComponent component, boolean checkChanged) {
		// Defaults for a field that is not a cursor column; when findColumn or checkChanged
		// throws, whichever default was not yet replaced stays.
		boolean autoinc = false;
		boolean changed = true;
		try {
			autoinc = rs != null && rs.getMetaData().isAutoIncrement(rs.findColumn(field));
			// The value goes through Data.getObject before rs.checkChanged compares it with the
			// current row; e.g. with checkChanged true and the row already holding that value,
			// changed is false and the field stays out of the SQL, while checkChanged false always
			// gives true.
			changed = !checkChanged || rs == null || rs.checkChanged(field, Data.getObject(value));
		} catch (Exception e) {
			// não é coluna do cursor
		}
		items.add(new FormFieldItem(field, value, component, autoinc, changed));
	}

	/**
	 * Linear scan returning the first item whose name matches ignoring case, or null.
	 */
	private FormFieldItem getItem(String field) {
		for (FormFieldItem item : items) {
			if (item.field.equalsIgnoreCase(field)) {
				return item;
			}
		}
		return null;
	}

	public boolean contains(String field) {
		return getItem(field) != null;
	}

	public void changeValue(String field, Object value) {
		changeValue(field, value, true);
	}

	/**
	 * Does nothing for a field never added. changed is OR-ed, so a field already in the SQL stays
	 * there; changeValue(f, v, false) on an unchanged field updates the value and marks it for the
	 * cursor but keeps it out of the SQL.
	 */
	public void changeValue(String field, Object value, boolean changed) {
		FormFieldItem item = getItem(field);
		if (item != null) {
			item.value = value;
			item.changed |= changed;
			item.modified = true;
		}
	}

	/**
	 * Valor do primeiro dos campos que o formulário tiver
	 */
	public Object getValue(String... fields) {
		// Returns the value of the first listed field that is present even when that value is
		// null; e.g. getValue("A", "B") with A present and null returns null without looking at B.
		for (String field : fields) {
			FormFieldItem item = getItem(field);
			if (item != null) {
				return item.value;
			}
		}
		return null;
	}

	/**
	 * Preenche com as colunas do registro atual que possuem componente no formulário
	 */
	public void fill(ResultSet cursor, boolean checkChanged, boolean overwrite) throws Exception {
		// Stops without a cursor or a form, or when data is given and data.hasData(cursor) is
		// false.
		if (cursor == null || form == null || data != null && !data.hasData(cursor)) {
			return;
		}
		// Columns are visited in order, so new items follow the cursor's column order; a column
		// with no component on the form is skipped, and an existing item is overwritten only when
		// overwrite is true, leaving its changed and modified flags as they were.
		for (int i = 1; i <= cursor.getMetaData().getColumnCount(); i++) {
			String field = cursor.getMetaData().getColumnName(i);
			List<WFRComponent> components = form.getComponentsByField2(field);
			FormFieldItem item = getItem(field);
			if (item == null && components.size() > 0) {
				// The first component bound to the column is the one recorded.
				add(field, cursor.getObject(i), components.get(0), checkChanged);
			} else if (item != null && overwrite) {
				item.value = cursor.getObject(i);
			}
		}
	}

	/**
	 * With checkChanged true and no overwrite, only columns not added yet are taken.
	 */
	public void fill(WFRResultSet cursor) throws Exception {
		fill(cursor, true, false);
	}

	public List<FormFieldItem> getItems() {
		return items;
	}

	public FormFieldItem getAutoincField() {
		for (FormFieldItem item : items) {
			if (item.autoinc) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Valores dos parâmetros do SQL de getInsertSQL/getUpdateSQL (WFRData), na ordem
	 */
	public List<Object> getValues() {
		// The filter decides both which values bind and in what order; e.g. items A (changed), B
		// (unchanged) and C (auto-increment) give a single parameter, A's value.
		List<Object> values = new ArrayList<Object>();
		for (FormFieldItem item : items) {
			if (item.changed && !item.autoinc) {
				values.add(item.value);
			}
		}
		return values;
	}

	public void setParams(PreparedStatement stmt, StringBuffer log) throws SQLException {
		// Binds the values of getValues in that order and hands the log buffer on to
		// Functions.setParams.
		Functions.setParams(stmt, getValues(), log);
	}

	/**
	 * Grava os valores dos campos no registro do cursor (os binários, Data, já foram gravados por BinaryData)
	 */
	public void updateResultSet() throws Exception {
		// With no cursor, nothing is written.
		if (rs != null) {
			for (FormFieldItem item : items) {
				if (item.component != null && !(item.value instanceof Data)) {
					rs.updateObject(item.field, item.value);
				}
			}
		}
	}

	/**
	 * Grava no cursor os campos que mudaram desde a última gravação e devolve seus componentes
	 */
	public List<WFRComponent> updateResultSetWithChanged(WFRData data) throws Exception {
		List<WFRComponent> components = new ArrayList<WFRComponent>();
		// With no cursor of its own, it takes the one registered in the argument data for the
		// form's code and keeps it for later calls; the argument, not the field, is used here.
		if (rs == null && form != null && data.getFormResultSetProperties(form.getCodeStr()) != null) {
			rs = (WFRResultSet) data.getFormResultSetProperties(form.getCodeStr()).getResultSet();
		}
		for (FormFieldItem item : items) {
			// Only items touched by changeValue since the last call; modified is cleared even
			// without a cursor, so a second call with no changes in between writes nothing and
			// returns an empty list, and a component shared by several fields is listed once.
			if (item.modified && item.component != null) {
				if (rs != null) {
					rs.updateObject(item.field, Data.getObject(item.value));
				}
				if (!components.contains(item.component)) {
					components.add(item.component);
				}
				item.modified = false;
			}
		}
		return components;
	}

	public boolean executeTrigger(String suffix) throws Exception {
		return executeTrigger(suffix, cached);
	}

	/**
	 * Executa a procedure do formulário (tabela + sufixo), que pode mudar campos ou cancelar o SQL.
	 * Com atualizações em cache, fica para quando o cache for aplicado.
	 * 
	 * @return false se o SQL não deve ser executado
	 */
	public boolean executeTrigger(String suffix, boolean cached) throws Exception {
		// Returns true, letting the SQL go on, without running anything when cached or with no
		// form; the procedure name is the form's table followed by the suffix, e.g. table T and
		// suffix S give TS.
		if (cached || form == null) {
			return true;
		}
		return data.execTriggerBefore(form, this, form.getTable() + suffix, true);
	}

	public Variant executeRule(String event) throws Exception {
		return executeRule(event, cached);
	}

	/**
	 * Executa a regra de servidor ligada ao evento do formulário, com os parâmetros tirados dos campos.
	 * Com atualizações em cache, fica para quando o cache for aplicado.
	 * 
	 * @return retorno da regra ou null se não há regra
	 */
	public Variant executeRule(String event, boolean cached) throws Exception {
		// Only the first action of the event counts, and only if it is a rule; a rule that
		// sys.getJSManager() reports as a JS rule is not run here and gives null.
		List<WFRAction> actions = cached || form == null ? null : form.getActions(event);
		if (actions == null || actions.isEmpty() || !actions.get(0).isRule()) {
			return null;
		}
		WFRAction action = actions.get(0);
		String ruleName = action.getParam(a.a(""));
		WFRSystem sys = form.getSystem();
		if (sys.getJSManager().isJSRule(ruleName)) {
			return null;
		}

		WFRRule rule = sys.getRuleManager().getRuleClass(ruleName, new WFRRuleClient(sys, data, out, request), data.connection(), this, developmentMode);
		// Every input starts as VARIANT_NULL, so inputs beyond the listed values, or values that
		// match no pattern, stay null, and values beyond the rule's inputs are ignored; e.g. a
		// rule with three inputs and two listed values gets null for the third.
		Variant[] params = new Variant[rule.getInputNames().length];
		List<String> values = Functions.stringToList(action.getParam(a.a("")), a.a(""));
		for (int i = 0; i < params.length; i++) {
			params[i] = Variant.VARIANT_NULL;
		}
		for (int i = 0; i < values.size() && i < params.length; i++) {
			Matcher m;
			if ((m = LITERAL_PATTERN.matcher(values.get(i))).find()) {
				params[i] = VariantPool.get(m.group(1));
			} else if ((m = FIELD_NO_DBAWARE_PATTERN.matcher(values.get(i))).find()) {
				Object value = getValue(m.group(1));
				WFRComponent component = form.getComponentByName(m.group(1));
				// A field with no item, or a null value, falls back to the request parameter whose
				// name is built from the component's code, but only when that component and the
				// request exist.
				if (value == null && component != null && request != null) {
					value = request.getParameter(a.a("") + component.getCode());
				}
				params[i] = getVariant(rule, i, value);
			} else if ((m = FIELD_PATTERN.matcher(values.get(i))).find()) {
				params[i] = getVariant(rule, i, getValue(m.group(1)));
			}
		}
		return rule.execute(params);
	}

	private static Variant getVariant(WFRRule rule, int param, Object value) throws Exception {
		// A null value gives VARIANT_NULL and a Data value is wrapped as it is; anything else goes
		// through its string form, typed by the rule's metadata for that input position.
		if (value == null) {
			return Variant.VARIANT_NULL;
		}
		return value instanceof Data ? new Variant(value) : new Variant(rule.getMetaData().get(param), value.toString());
	}

	public WFRResultSet getResultSet() {
		return rs;
	}

	public WFRForm getForm() {
		return form;
	}

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/**
	 * SQL de inclusão guardado para as atualizações em cache
	 */
	public String getInsertSQL() {
		// Same field as getSQL, so setSQL sets both.
		return sql;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}
}
