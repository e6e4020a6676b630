// Stand-in for com.talverex.teechart.exports.ImageExport (chart renderer that can't be had): the chart as an image of a size.
package com.talverex.teechart.exports;

import com.talverex.teechart.Dimension;
import com.talverex.teechart.TChart;

public class ImageExport {
	private final TChart chart;
	private int width = 400;
	private int height = 300;

	ImageExport(TChart chart) {
		this.chart = chart;
	}

	public void image(Dimension size) {
		width = size.width;
		height = size.height;
	}

	public JPEGFormat getJPEG() {
		return new JPEGFormat(chart, width, height);
	}
}
