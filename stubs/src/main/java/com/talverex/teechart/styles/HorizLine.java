// Stand-in for com.talverex.teechart.styles.HorizLine (chart renderer that can't be had): drawn as a plain line.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;

public class HorizLine extends Series {
	private CustomStack stacked = CustomStack.NONE;

	public HorizLine(Chart chart) {
		super(chart);
	}

	public void setStacked(CustomStack stacked) {
		this.stacked = stacked;
	}
}
