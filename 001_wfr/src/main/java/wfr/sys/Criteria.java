/*
 * Holds search criteria as a map from field name to CriteriaItem (a value plus a search type),
 * joined by AND, by OR, or by an AND that skips null values. extractJoinType and parseLink turn a
 * link string into typed literals and leave untyped values as strings. A parseValues call must
 * follow to replace those strings with ResultSet column values or form component request
 * parameters. getKeys, size and toString honour the join type, and compareTo and equals compare
 * toString output, so two criteria are equal when they print alike.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * 
 * Classe utilizada para gerar criterios de buscas.
 * 
 */
public class Criteria implements Comparable<Criteria>, Serializable {

	private static final long serialVersionUID = -6519269293656705280L;
	/**
	 * Keyed by field name; adding a field again replaces its item.
	 */
	private HashMap<String, CriteriaItem> criteria = new HashMap<String, CriteriaItem>();

	public static final int JOIN_TYPE_IGNORE_NULL = 3;
	/**
	 * One shared instance, so items added to it through addItem are seen by every user of the
	 * constant.
	 */
	public static final Criteria BLANK_CRITERIA = new Criteria();
	public static final int JOIN_TYPE_AND = 1;
	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""));
	/**
	 * Changed only by extractJoinType; defaults to AND.
	 */
	private int joinType = JOIN_TYPE_AND;
	public static final int JOIN_TYPE_OR = 2;
	/**
	 * Only stored and returned here; it has no effect on parsing or printing.
	 */
	private boolean emptyData = false;

	/**
	 * 
	 * Class to store values like autoincrement
	 * 
	 */
	public class AutoincValue {
		private ResultSet rs;
		private String field;

		public AutoincValue(String field, ResultSet rs) {
			this.field = field;
			this.rs = rs;
		}

		public String toString() {
			return a.a("") + field + "" + rs;
		}

		/**
		 * Reads the column when called, not when the item was built, so it returns whatever the
		 * ResultSet holds at that moment.
		 */
		public Object getObject() throws SQLException {
			return rs.getObject(field);
		}
	}

	/**
	 * 
	 * Class to store values to criteria
	 * 
	 */
	public class CriteriaItem {
		public Object value;
		public int type;

		public CriteriaItem(Object value, int type) {
			this.value = value;
			this.type = type;
		}

		public boolean isNull() {
			return value == null;
		}

		/**
		 * Timestamp is tested before date because java.sql.Timestamp extends java.util.Date;
		 * swapping the branches would format timestamps as dates.
		 */
		public String toString() {
			if (value == null) {
				return "";
			} else if (Functions.isLong(value)) {
				return value + a.a("");
			} else if (Functions.isDouble(value)) {
				return value + a.a("");
			} else if (Functions.isBoolean(value)) {
				return value + a.a("");
			} else if (isTimestamp(value)) {
				SimpleDateFormat dt = new SimpleDateFormat(
						a.a(""));
				return dt.format(value) + a.a("");
			} else if (isDate(value)) {
				SimpleDateFormat dt = new SimpleDateFormat(
						a.a(""));
				return dt.format(value) + a.a("");
			} else {
				return value.toString();
			}
		}
	}

	/**
	 * Interpreta o link e preenche os critérios.
	 * 
	 * @param link
	 * @throws Exception
	 */
	private void parseLink(String link) throws Exception {

		// Must run first: it strips the join prefix so the first pair starts at its field name.
		link = extractJoinType(link);

		// Semicolons and newlines both end up separating pairs.
		link = link.replace(';', '\n');

		List<String> pairs = Functions.stringToList(link, "\n");

		for (int i = 0; i < pairs.size(); i++) {
			String pair = pairs.get(i);
			String field = "", value = "";

			// A pair is split at the first separator; without one the whole pair is the field, and
			// the empty value becomes null below.
			if (pair.indexOf("") != -1) {
				field = pair.substring(0, pair.indexOf(""));
				value = pair.substring(pair.indexOf("") + 1);
			} else {
				field = pair;
			}

			if (field.length() > 0) {

				// Unless the configuration flag is true, the field is rebuilt only from the pieces
				// the pattern matches, dropping everything else.
				if (!Functions.stringToBoolean(WFRConfig.config().get(
						a.a(""), a.a("")))) {
					Pattern p = Pattern.compile(a.a(""));
					Matcher m = p.matcher(field);
					field = "";
					while (m.find()) {
						field += m.group(0);
					}
				}

				Object obj = value;

				// The value's marker chooses its type: empty is null, one prefix gives an empty
				// string, and suffixes give Long, Double, Boolean, java.sql.Date or Timestamp.
				// Anything else stays a String, which parseValues later reads as a column or
				// component reference.
				if (value.equals("")) {
					obj = null;
				} else if (value.startsWith(a.a(""))) {
					obj = "";
				} else if (value.endsWith(a.a(""))) {
					value = value.replaceAll(a.a(""), "");
					obj = Long.valueOf(value);
				} else if (value.endsWith(a.a(""))) {
					value = value.replaceAll(a.a(""), "");

					Resources resources = Resources.getThreadResources();

					char decimalSep = resources.getDecimalSymbols()
							.getGroupingSeparator();
					char floatSep = resources.getDecimalSymbols()
							.getDecimalSeparator();

					// The thread's grouping separators are removed and its decimal separator
					// replaced before Double.valueOf parses the text.
					value = value.replaceAll(
							a.a("") + String.valueOf(decimalSep), "");

					value = value.replaceAll(
							a.a("") + String.valueOf(floatSep),
							a.a(""));

					obj = Double.valueOf(value);
				} else if (value.endsWith(a.a(""))) {
					value = value.replaceAll(a.a(""), "");
					obj = Boolean.valueOf(value);
				} else if (value.endsWith(a.a(""))) {
					value = value.replaceAll(a.a(""), "");
					// Dates are parsed with the thread's Resources, so the accepted text depends
					// on the current thread's settings.
					obj = new java.sql.Date(Functions.toDate(value,
							Resources.getThreadResources()).getTime());
				} else if (value.endsWith(a.a(""))) {
					value = value.replaceAll(a.a(""), "");
					obj = new java.sql.Timestamp(Functions.toDate(value,
							Resources.getThreadResources()).getTime());
				}
				// Every pair parsed from a link uses case-sensitive equality.
				criteria.put(field,
						new CriteriaItem(obj, WFRData.SEARCH_TYPE_EQUAL_CASE_SENSITIVE));
			}
		}
	}

	/**
	 * Constói baseado em uma lista de {@link WFRMetaData}.
	 * 
	 * @param metaDatas
	 * @param result
	 * @throws Exception
	 */
	public Criteria(List<WFRMetaData> metaDatas, ResultSet result)
			throws Exception {

		Iterator<WFRMetaData> it = metaDatas.iterator();

		while (it.hasNext()) {

			WFRMetaData meta = it.next();

			// Keyed by the real field name but read from the result by the field name; each item
			// compares case-insensitively.
			criteria.put(meta.getRealField(), new CriteriaItem(
					result.getObject(meta.getField()),
					WFRData.SEARCH_TYPE_EQUAL_CASE_INSENSITIVE));

		}
	}

	/**
	 * Extrai o tipo de junção do início do link e retorna o restante do link.
	 * 
	 * @return
	 */
	private String extractJoinType(String link) {
		String link2;
		// Prefixes are tested in order and cut at fixed lengths of 4, 5 and 13 characters; a link
		// with no prefix keeps the current join type.
		if (link.startsWith(a.a(""), 0)) {
			joinType = JOIN_TYPE_OR;
			link2 = link.substring(4);
		} else if (link.startsWith(a.a(""), 0)) {
			joinType = JOIN_TYPE_AND;
			link2 = link.substring(5);
		} else if (link.startsWith(a.a(""), 0)) {
			joinType = JOIN_TYPE_IGNORE_NULL;
			link2 = link.substring(13);
		} else {
			link2 = link;
		}
		return link2;
	}

	/**
	 * Constrói via string dos elementos dentro do tipo passado como parâmetro e
	 * a interação com o usuário.
	 * 
	 * @param link
	 * @param rs
	 * @param data
	 * @param request
	 * @throws Exception
	 */
	public Criteria(String link, ResultSet rs, WFRData data,
			HttpServletRequest request) throws Exception {
		this(link, rs, data, request, true);
	}

	/**
	 * Each String value is taken as a column name of rs and replaced by that column's value. A
	 * null in an auto-increment column becomes an AutoincValue read later, and any lookup failure
	 * restores the original string, so literals that name no column survive.
	 */
	public void parseValues(ResultSet rs) throws Exception {
		Iterator<String> keys = criteria.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			CriteriaItem item;
			if ((item = getItem(key)).value != null
					&& item.value instanceof String) {
				String field = item.value.toString();
				try {
					item.value = rs.getObject(field);
					if (item.value == null
							&& rs.getMetaData().isAutoIncrement(
									rs.findColumn(field))) {
						item.value = new AutoincValue(field, rs);
					}
				} catch (Exception e) {
					item.value = field;
				}
			}
		}
	}

	/**
	 * Constrói via string dos elementos dentro do tipo passado como parâmetro.
	 * 
	 * @param link
	 * @param rs
	 * @throws Exception
	 */
	public Criteria(String link, ResultSet rs) throws Exception {
		parseLink(link);
		parseValues(rs);
	}

	/**
	 * Obtem qualquer objeto pela chave na lista.
	 * 
	 * @param key
	 * @return
	 */
	public CriteriaItem getItem(String key) {
		return criteria.get(key);
	}

	/**
	 * Constrói via string dos elementos dentro do tipo passado como parâmetro e
	 * a interação com o usuário.
	 * 
	 * @param link
	 * @param rs
	 * @param data
	 * @param request
	 * @throws Exception
	 */
	public Criteria(String link, ResultSet rs, WFRData data,
			HttpServletRequest request, boolean fallbackToName) throws Exception {
		parseLink(link);
		parseValues(rs, data, request, fallbackToName);
	}

	/**
	 * Adiciona valor por campo
	 * 
	 * @param field
	 * @param value
	 */
	public void addItem(String field, Object value) {
		criteria.put(field,
				new CriteriaItem(value, WFRData.SEARCH_TYPE_EQUAL_NUMERIC));
	}

	/**
	 * Se retorna que deve carregar zero dados
	 * 
	 * @return
	 */
	public boolean isEmptyData() {
		return emptyData;
	}

	/**
	 * Interpreta o conteudo nos critérios do objeto type e interage com o
	 * usuário para coletar dados.
	 * 
	 * @param rs
	 * @param data
	 * @param request
	 * @throws Exception
	 */
	public void parseValues(ResultSet rs, WFRData data,
			HttpServletRequest request, boolean fallbackToName) throws Exception {
		Iterator<String> keys = criteria.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();

			CriteriaItem item;

			if ((item = getItem(key)).value != null
					&& item.value instanceof String) {

				try {

					String field = item.value.toString();
					Matcher m;
					// Component references are resolved only when both data and request are given;
					// otherwise the string is read as a column of rs.
					if ((m = COMPONENT_PATTERN.matcher(field)).find()
							&& data != null && request != null) {

						String name = m.group(1);

						WFRForm form;
						WFRComponent component;

						// The form is looked up from a request parameter; if the form or component
						// is not found, the value keeps its reference text.
						if ((form = data.getSystem().getForm(
								request.getParameter(a.a("")),
								data.connection())) != null) {
							if ((component = form.getComponentByName(name)) != null) {

								// With fallbackToName, or when the request carries the component's
								// parameter, the request value is used, and a missing parameter
								// gives null; otherwise a placeholder built from the component
								// name and form GUID is stored.
								if (fallbackToName
										|| request
												.getParameterMap()
												.containsKey(
														a.a("") + component.getCode())) {
									item.value = request.getParameter(a.a("") + component.getCode());
								} else {
									item.value = a.a("") + component.getName() + a.a("") + form.getGuid() + a.a("");
								}

								// An empty request value counts as no value.
								if (item.value != null
										&& item.value.toString().length() == 0) {
									item.value = null;
								}
							}
						}
					} else {
						item.value = rs.getObject(field);
					}

					// For component references this still looks up field in rs; if it is not a
					// column, the exception is caught and the value set above is kept.
					if (item.value == null
							&& rs.getMetaData().isAutoIncrement(
									rs.findColumn(field))) {
						item.value = new AutoincValue(field, rs);
					}

				} catch (Exception e) {
					// the value stays as it stood: a literal that names no column of rs keeps itself, as in parseValues(rs)
				}
			}
		}
	}

	/**
	 * Interpreta o conteudo nos critérios do objeto type e interage com o
	 * usuário para coletar dados.
	 * 
	 * @param rs
	 * @param data
	 * @param request
	 * @throws Exception
	 */
	public void parseValues(ResultSet rs, WFRData data,
			HttpServletRequest request) throws Exception {
		parseValues(rs, data, request, true);
	}

	/**
	 * Cria um novo Criteria vazio.
	 */
	public Criteria() {
	}

	public Iterator<String> getKeys() {
		// With IGNORE_NULL, keys whose value is null are left out, so they neither print nor count
		// in size.
		if (joinType == JOIN_TYPE_IGNORE_NULL) {
			return getKeyList().iterator();
		} else {
			return criteria.keySet().iterator();
		}
	}

	/**
	 * Constrói via string dos elementos dentro do tipo passado como parâmetro.
	 * 
	 * @param link
	 * @throws Exception
	 */
	public Criteria(String link) throws Exception {
		parseLink(link);
	}

	private List<String> getKeyList() {
		List<String> keys = new ArrayList<String>();
		Iterator<String> _keys = criteria.keySet().iterator();
		while (_keys.hasNext()) {
			Object key = _keys.next();
			if (!criteria.get(key).isNull()) {
				keys.add(key.toString());
			}
		}
		return keys;
	}

	public String getJoinType() {
		String TypeJoin;
		switch (joinType) {
		case JOIN_TYPE_AND:
			TypeJoin = "AND";
			break;
		case JOIN_TYPE_OR:
			// IGNORE_NULL still joins with AND; it differs only in skipping null items.
			TypeJoin = a.a("");
			break;
		case JOIN_TYPE_IGNORE_NULL:
			TypeJoin = "AND";
			break;
		default:
			TypeJoin = "AND";
		}
		return TypeJoin;
	}

	private boolean isDate(Object obj) {
		return obj instanceof java.util.Date || obj instanceof java.sql.Date;
	}

	/**
	 * Compares by equals against every non-null item value, so a null argument never matches.
	 */
	public boolean hasValue(Object value) throws Exception {
		if (value == null)
			return false;

		Iterator<String> keys = criteria.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();

			CriteriaItem item;

			if ((item = getItem(key)).value != null) {
				if (item.value.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	public int compareTo(Criteria other) {
		return toString().compareTo(other.toString());
	}

	public String toString() {
		Iterator<String> it = getKeys();
		StringBuffer buff = new StringBuffer();

		// AND is the default and prints no flag; the other join types prefix their flag so the
		// text records them.
		if (joinType != JOIN_TYPE_AND) {
			buff.insert(0, getJoinTypeFlag() + a.a(""));
		}

		while (it.hasNext()) {
			String key = it.next();
			// Each item prints through CriteriaItem.toString, with pairs separated by semicolons
			// as parseLink expects.
			buff.append(key + "" + criteria.get(key));
			if (it.hasNext()) {
				buff.append(';');
			}
		}

		return buff.toString();
	}

	public String getJoinTypeFlag() {
		String TypeJoin;
		switch (joinType) {
		case JOIN_TYPE_AND:
			TypeJoin = a.a("");
			break;
		case JOIN_TYPE_OR:
			TypeJoin = a.a("");
			break;
		case JOIN_TYPE_IGNORE_NULL:
			TypeJoin = a.a("");
			break;
		default:
			TypeJoin = a.a("");
		}
		return TypeJoin;
	}
	
	/**
	 * Se for para carregar zero dados.
	 * 
	 * @param passEmptyData
	 */
	public void setEmptyData(boolean passEmptyData) {
		emptyData = passEmptyData;
	}
	
	public int size() {
		if (joinType == JOIN_TYPE_IGNORE_NULL) {
			return getKeyList().size();
		} else {
			return criteria.size();
		}
	}
	
	private boolean isTimestamp(Object obj) {
		return obj instanceof java.sql.Timestamp;
	}

	public boolean equals(Criteria other) {
		return toString().equals(other.toString());
	}
	
	public void addItem(String field, Object value, int type) {
		criteria.put(field, new CriteriaItem(value, type));
	}
	
	public void updateFieldsType(WFRForm form) throws Exception {
		Iterator<String> criterias = getKeys();
		while (criterias.hasNext()) {
			String fieldDef;
			String field;
			int p;
			// Only the part after the last separator is used to find components, while the full
			// key still addresses the item.
			if ((p = (fieldDef = criterias.next()).lastIndexOf(a.a(""))) > -1) {
				field = fieldDef.substring(p + 1);
			} else {
				field = fieldDef;
			}

			List<WFRComponent> components = null;
			WFRComponent component;
			WFRMetaData meta;
			String dataTypeName;

			// The data type comes from the first metadata of the first component bound to that
			// field; any missing link leaves the item unchanged.
			if (!(components = form.getComponentsByField2(field)).isEmpty()) {
				if ((component = components.get(0)) != null) {
					if (component.getMetaDatas() != null && component.getMetaDatas().length > 0) {
						if ((meta = component.getMetaDatas()[0]) != null) {
							if ((dataTypeName = meta.getDataTypeAsString()).length() > 0) {

								CriteriaItem item;

								if ((item = getItem(fieldDef)).value != null && item.value instanceof String) {

									// Component references get the data type name inserted into
									// their text; plain strings are converted by the field's data
									// type.
									if (COMPONENT_PATTERN.matcher(item.value.toString()).find()) {

										item.value = item.value.toString().replace(a.a(""), a.a("") + dataTypeName + a.a(""));

									} else {
										if (meta.getDataField() != null && meta.getDataField().getDataType() != null) {

											item.value = meta.getDataField().getDataType().getUpdateObjectValue(item.value.toString());
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
