// Stand-in for com.talverex.teechart.styles.HorizBar (chart renderer that can't be had): drawn as plain bars.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;

public class HorizBar extends Series {
	private MultiBars multiBar = MultiBars.SIDE;

	public HorizBar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}
}
