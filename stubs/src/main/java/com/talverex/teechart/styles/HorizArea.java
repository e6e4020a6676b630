// Stand-in for com.talverex.teechart.styles.HorizArea (chart renderer that can't be had): drawn as a plain line.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;

public class HorizArea extends Series {
	private MultiAreas multiArea = MultiAreas.NONE;

	public HorizArea(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
		this.multiArea = multiArea;
	}
}
