/*
 * A serializable holder pairing a field name with its default value, through plain getters and
 * setters.
 */
package wfr.com;

import java.io.Serializable;

public class WFRFieldDefaultValue implements Serializable {

	private static final long serialVersionUID = -7307930508243479967L;

	private Object fieldValue;
	private String fieldName;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

}
