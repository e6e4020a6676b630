// Stand-in for com.talverex.teechart.styles.Bubble (chart renderer that can't be had): points with a radius,
// drawn as plain bars of their y values.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;

public class Bubble extends Series {
	private final ValueList radiusValues = new ValueList();
	private final SeriesPointer pointer = new SeriesPointer();

	public Bubble(Chart chart) {
		super(chart);
	}

	public SeriesPointer getPointer() {
		return pointer;
	}

	public void add(double x, double y, double radius) {
		add(x, y, radius, "");
	}

	public void add(double x, double y, double radius, String label) {
		add(x, y, label);
		radiusValues.add(radius);
	}
}
