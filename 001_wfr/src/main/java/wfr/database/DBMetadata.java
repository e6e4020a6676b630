/*
 * Base for per-database SQL dialect settings. setConnection stores the connection, loads the
 * database config and reads each setting for the connection's driver, falling back to a default
 * when the config or key is missing. Getters return these cached values, and subclasses override
 * some with fixed ones. concatValues picks one of three ways to build a concatenation expression
 * from the operator setting.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public abstract class DBMetadata implements Serializable {

	private static final long serialVersionUID = 1287129153162621938L;
	protected boolean removeNonAsciiCharsOnTextSearch;
	protected boolean caseSensitive;
	protected String emptyINSERT;
	protected String upperFunctionEnd;
	protected String upperFunctionStart;
	protected String concatOpr;
	protected boolean autoincSuport;
	protected DBConnection db;
	protected Config config;
	protected String checkSQLCommand;
	protected boolean concatIsOperator;
	protected boolean escapeBars;
	protected boolean forceLowerCase;

	public void setConnection(DBConnection db) {
		// db and config are assigned before the getConfig calls below, because getConfig reads
		// both.
		this.db = db;
		this.config = WFRConfig.database();
		checkSQLCommand = getConfig(a.a(""), "");
		concatOpr = getConfig(a.a(""), a.a("")); 
		// Flag settings are parsed from text with Functions.stringToBoolean.
		autoincSuport = Functions.stringToBoolean(getConfig(a.a(""), ""));
		emptyINSERT = getConfig(a.a(""), "");
		upperFunctionStart = getConfig(a.a(""), a.a(""));
		upperFunctionEnd = getConfig(a.a(""), a.a("")); 
		removeNonAsciiCharsOnTextSearch = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
		concatIsOperator = Functions.stringToBoolean(getConfig(a.a(""), ""));
		escapeBars = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
		forceLowerCase = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
		caseSensitive = Functions.stringToBoolean(getConfig(a.a(""), ""));
	}

	public boolean isRemoveNonAsciiCharsOnTextSearch() {
		return removeNonAsciiCharsOnTextSearch;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public String getUpperFunctionStart() {
		return upperFunctionStart;
	}

	public String suportEmptyINSERT() {
		return emptyINSERT;
	}

	public String concatOperator() {
		return concatOpr;
	}

	/**
	 * Does not check that the key exists; it returns "" only when no config was loaded.
	 */
	public String getConfig(String param) {
		return config != null ? config.get(db.getDriverName(), param) : "";
	}

	public abstract List<String> procedureINFields(String procedure);

	/**
	 * True when the cursor is on a row; any exception, such as a closed set, gives false.
	 */
	public static boolean hasData(ResultSet rs) {
		try {
			return rs.getRow() != 0;
		} catch (Exception err) {
			return false;
		}
	}

	public String prepareStringParam(String str) {
		// The regex replacement is applied only when escapeBars is set; a null str then throws.
		if (escapeBars) {
			return str.replaceAll(a.a(""), a.a(""));
		} else {
			return str;
		}
	}

	public abstract boolean procedureExists(String procedure);

	public boolean isForceLowerCase() {
		return forceLowerCase;
	}

	/**
	 * Skips null and blank values and returns a single value bare. The first value gets the
	 * operator prefix and each later one is wrapped in fixed text. From the third value on, one
	 * more prefix is inserted at the front, so three values give two prefixes before the first
	 * value.
	 */
	private String concatFunctionValues(String... values) {
		StringBuilder values_str = new StringBuilder();
		if (values != null && values.length > 0) {
			int total = 0;
			String uval = null;
			String concat = concatOperator() + a.a("");
			for (String v : values) {
				if (v == null || v.trim().length() == 0) {
					continue;
				}
				if (total == 0) {
					uval = v;
					values_str.append(concat).append(v);
				} else {
					if (total > 1) {
						values_str.insert(0, concat);
					}
					values_str.append(a.a("")).append(v).append(a.a(""));
				}
				total += 1;
			}
			if (total == 1) {
				return uval;
			}
		}
		return values_str.toString();
	}

	public abstract List<String> procedureOUTFields(String procedure);

	public String checkSQL() {
		return checkSQLCommand;
	}

	/**
	 * Returns defaultValue when no config is loaded or the key is absent for this driver.
	 */
	public String getConfig(String param, String defaultValue) {
		return config != null && existsKey(param) ? config.get(db.getDriverName(), param) : defaultValue;
	}

	/**
	 * Drops null and empty values, then folds left, using the operator as a
	 * Functions.formatMessage pattern: A, B, C gives format(op, format(op, A, B), C). One value is
	 * returned bare and none gives "".
	 */
	public String concatMasked(String... values) {
		List<String> parameters = new ArrayList<String>();
		for (String value : values) {
			if (value != null && value.length() > 0) {
				parameters.add(value);
			}
		}
		if (parameters.size() > 1) {
			String str = parameters.get(0);
			for (int i = 1; i < parameters.size(); i++) {
				str = Functions.formatMessage(concatOperator(), str, parameters.get(i));
			}
			return str;
		} else if (parameters.size() == 1) {
			return parameters.get(0);
		}
		return "";
	}

	/**
	 * Joins the non-empty values with the operator, surrounded by fixed text; if all are empty, ""
	 * results.
	 */
	private String concatOperatorValues(String... values) {
		boolean first = true;
		StringBuilder val = new StringBuilder();
		for (String value : values) {
			if (value == null || value.length() == 0) {
				continue;
			}
			if (first) {
				val.append(value);
				first = false;
			} else {
				val.append(a.a("")).append(concatOperator()).append(a.a("")).append(value);
			}
		}
		return val.toString();
	}

	/**
	 * A single value is returned as is, even null. The masked form is used when the operator
	 * contains a marker text; otherwise the operator form when concatIsOperator is set, else the
	 * function form.
	 */
	public String concatValues(String... values) {
		if (values == null || values.length == 0) {
			return "";
		}
		if (values.length == 1) {
			return values[0];
		}
		return concatOperator().contains(a.a("")) ? concatMasked(values) : (concatIsOperator ? concatOperatorValues(values) : concatFunctionValues(values));
	}

	public boolean existsKey(String param) {
		return config != null ? config.exists(db.getDriverName(), param) : false;
	}

	public String getUpperFunctionEnd() {
		return upperFunctionEnd;
	}

	/**
	 * Final, so the value can only come from the config, never from a subclass.
	 */
	public final boolean hasAutoincSuport() {
		return autoincSuport;
	}

	/**
	 * Afterwards, getConfig and existsKey throw NullPointerException while a config is loaded,
	 * because they call db.getDriverName().
	 */
	public void releaseConnection() {
		db = null;
	}

}
