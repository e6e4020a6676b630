/*
 * Holds an int that holders of the same reference can read, overwrite and increment in place.
 */
package wfr.util;

/**
* <p>Entier mutable</p>
*/
public class Int {
	private int value = 0;

	/**
	 * Constructeur
	 * @param _value int
	 */
	public Int(int _value){
		value = _value;
	}
	
	public void setValue(int newValue) {
		value = newValue;
	}

	public void inc() {
		// At Integer.MAX_VALUE this wraps to Integer.MIN_VALUE, per Java int arithmetic.
		value = value + 1;
	}
	
	public int getValue() {
		return value;
	}
}
