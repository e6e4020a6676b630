/*
 * Holds a field's description, table, column name, data type and optional default value, and turns
 * that default into a runtime value. The constructor turns null strings into empty ones and trims
 * the default. hasDefaultValue is true only after a non-blank default has been given.
 * getDefaultValue tries, in order, a generated ID, a query, a system constant and a parse by data
 * type. compareTo orders fields by description.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.NumberFormat;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.PreparedSQL;
import wfr.util.Functions;
import wfr.util.Resources;

public class WFRField implements Cloneable, Comparable<WFRField>, Serializable {
	private static final long serialVersionUID = 4032888345124861766L;

	private String defaultValue;
	private String description;
	private String table = "";
	private WFRSystem sys;
	private WFRDataType type;
	private String field;
	private boolean hasDefaultValue;

	public WFRDataType getDataType() {
		return type;
	}

	/**
	 * Null or blank input is ignored and leaves the old default and flag as they were; unlike the
	 * constructor, this does not trim.
	 */
	public void setDefaultValue(String newDefaultValue) {
		if (newDefaultValue != null && newDefaultValue.trim().length() > 0){
			defaultValue = newDefaultValue;
			hasDefaultValue = true;
		}
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDataType(WFRDataType dataType) {
		type = dataType;
	}

	/**
	 * If no branch applies, for example when type is null, the raw default string is returned. The
	 * connection is fetched before any branch, even when it is not used.
	 */
	public Object getDefaultValue(HTMLInterface connection, String systemCode, HttpServletRequest request) throws Exception {
		DBConnection con = connection.getData().connection(systemCode);
		Object defaultValueReturn = defaultValue;
		if (defaultValue.length() > 0 && defaultValue.charAt(0) == '@'){
			defaultValueReturn = con.getGenID(defaultValue, field, table);
		} else
			if (defaultValue.toUpperCase().startsWith(a.a("")) && defaultValue.toUpperCase().endsWith(a.a(""))){
				ResultSet rs = null;
				try {
					// The query text is the default without its first 5 and last 2 characters, so
					// a 12-character value runs characters 5 to 9. Only the first column of the
					// first row is used; no row or any failure gives null instead of throwing.
					String sql = defaultValue.substring(5, defaultValue.length() - 2).trim();
					PreparedSQL ps = new PreparedSQL(sql, connection.getData(), request);
					rs = con.getResultSet(ps);
					if (rs.next()){
						defaultValueReturn = rs.getObject(1);
					} else {
						defaultValueReturn = null;
					}
				} catch (Exception e) {
					defaultValueReturn = null;
				} finally {
					DBConnection.close(rs);
				}
			} else
				if ((defaultValue.toUpperCase().startsWith(a.a("")) || defaultValue.toUpperCase().startsWith(a.a(""))) && defaultValue.toUpperCase().endsWith(a.a(""))){
					// The constant name runs from just after the first match of the marker to two
					// characters before the end.
					String constant = defaultValue.substring(defaultValue.indexOf(a.a(""))+1, defaultValue.length() - 2);
					defaultValueReturn = sys.getSystemConstant(con, connection, constant, request);
				} else
					if (type != null && defaultValue != null && defaultValue.length() > 0) {
						if (type.isDouble()){
							// Decimal defaults are parsed with the Brazilian number format, so
							// "1.234,5" gives 1234.5.
							defaultValueReturn = NumberFormat.getNumberInstance(Resources.BRAZIL).parse(defaultValue);
						} else {
							if (type.isDate()){
								// The base format gets a longer suffix for full-timestamp types or
								// by length: more than 18, 15 or 12 characters. A value of 12
								// characters or fewer keeps the base format.
								String format = a.a("");
								if (type.isFullTimestampFormat()) {
									format = format + a.a("");
								} else if (defaultValue.length() > 18) {
									format = format + a.a("");
								} else if (defaultValue.length() > 15) {
									format = format + a.a("");
								} else if (defaultValue.length() > 12) {
									format = format + a.a("");
								}
								defaultValueReturn = new Date(Functions.toDate(defaultValue, format).getTime());
							} else {
								defaultValueReturn = type.getMaskedObject(defaultValue);
							}
						}
					}
		return defaultValueReturn;
	}

	public boolean hasDefaultValue(){
		return hasDefaultValue;
	}

	public String getTable() {
		return table;
	}

	public String getDescription(){
		return this.description;
	}

	/**
	 * Compara dois objetos pela descricao.
	 */
	@Override
	public int compareTo(WFRField o) {
		return description.compareTo( o.getDescription() );
	}

	/**
	 * The copy goes through the constructor, so the default is trimmed again and hasDefaultValue
	 * recomputed; the system reference is shared.
	 */
	public WFRField cloneObj() throws CloneNotSupportedException {
		WFRDataType newDataType = null;
		if (type != null){
			newDataType = type.cloneObj();
		}
		return new WFRField (sys, description, table, field, defaultValue, newDataType);
	}

	/**
	 * Resets to an empty string, not null, because getDefaultValue calls length() on it.
	 */
	public void setDefaultValueAsNull() {
		defaultValue = "";
		hasDefaultValue = false;
	}

	public String getField() {
		return field;
	}

	public WFRField (WFRSystem sys, String description, String table, String field, String defaultValue, WFRDataType type){
		this.description = "";
		this.field     = "";
		this.defaultValue = "";
		hasDefaultValue = false;
		if (table != null)
			this.table = table;
		if (description != null)
			this.description = description;
		if (field != null)
			this.field = field;
		if (defaultValue != null && defaultValue.trim().length() > 0) {
			this.defaultValue = defaultValue.trim();
			hasDefaultValue = true;
		}
		this.type      = type;
		this.sys       = sys;
	}
}
