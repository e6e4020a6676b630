// Stand-in for com.talverex.teechart.styles.ValueList (chart renderer that can't be had): the values of a series.
package com.talverex.teechart.styles;

import java.util.Arrays;

public class ValueList {
	private double[] values = new double[16];
	private int count;

	public int getCount() {
		return count;
	}

	public double getValue(int index) {
		return values[index];
	}

	public void setValue(int index, double value) {
		if (index >= values.length)
			values = Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
		values[index] = value;
		count = Math.max(count, index + 1);
	}

	void add(double value) {
		setValue(count, value);
	}
}
