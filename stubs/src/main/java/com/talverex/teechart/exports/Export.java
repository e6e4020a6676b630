// Stand-in for the exports of a chart of com.talverex.teechart (chart renderer that can't be had).
package com.talverex.teechart.exports;

import com.talverex.teechart.TChart;

public class Export {
	private final TChart chart;

	public Export(TChart chart) {
		this.chart = chart;
	}

	public ImageExport getImage() {
		return new ImageExport(chart);
	}
}
