// Stand-in for com.borland.dx.dataset.Variant (not served by Maven Central): a value of one of the types
// named by the type codes below, as WFRDataType and ScriptletReportScriplet set it.
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Variant {
	// type codes, as VariantFormatStr takes them (ScriptletReportScriplet passes 4, 7, 10, 13, 14, 15 and 16)
	public static final int BYTE = 2;
	public static final int SHORT = 3;
	public static final int INT = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;
	public static final int BIGDECIMAL = 10;
	public static final int BOOLEAN = 11;
	public static final int DATE = 13;
	public static final int TIME = 14;
	public static final int TIMESTAMP = 15;
	public static final int STRING = 16;

	private Object value;

	public Object getAsObject() {
		return value;
	}

	public void setString(String value) {
		this.value = value;
	}

	public void setInt(int value) {
		this.value = value;
	}

	public void setLong(long value) {
		this.value = value;
	}

	public void setFloat(float value) {
		this.value = value;
	}

	public void setDouble(double value) {
		this.value = value;
	}

	public void setBigDecimal(BigDecimal value) {
		this.value = value;
	}

	public void setBoolean(boolean value) {
		this.value = value;
	}

	public void setDate(Date value) {
		this.value = value;
	}

	public void setDate(long value) {
		this.value = new Date(value);
	}

	public void setTime(Time value) {
		this.value = value;
	}

	public void setTimestamp(Timestamp value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value != null ? value.toString() : "";
	}
}
