/*
 * Pairs a value with an int type code; getObject unwraps a Data to its value and passes any other
 * object through.
 */
package wfr.sys;

public class Data {

	private Object value;
	private int type;

	public void setType(int type) {
		this.type = type;
	}

	public Data(Object value, int type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * Returns null, not a string, when the value is null.
	 */
	public String toString() {
		if (value != null) {
			return value.toString();
		} else {
			return null;
		}
	}

	public static final Object getObject(Object obj) {
		if (obj instanceof Data) {
			return ((Data) obj).getValue();
		} else {
			return obj;
		}
	}

	public int getType() {
		return type;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		return value;
	}
}
