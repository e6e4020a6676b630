// Stand-in for com.talverex.teechart.styles.FastLine (chart renderer that can't be had): drawn as a plain line.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;

public class FastLine extends Series {
	private boolean drawAllPoints = true;

	public FastLine(Chart chart) {
		super(chart);
	}

	public void setDrawAllPoints(boolean drawAllPoints) {
		this.drawAllPoints = drawAllPoints;
	}
}
