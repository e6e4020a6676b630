// Stand-in for com.talverex.teechart.styles.Area (chart renderer that can't be had): drawn as a plain line.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;

public class Area extends Series {
	private MultiAreas multiArea = MultiAreas.NONE;
	private boolean stairs;

	public Area(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
		this.multiArea = multiArea;
	}

	public void setStairs(boolean stairs) {
		this.stairs = stairs;
	}
}
