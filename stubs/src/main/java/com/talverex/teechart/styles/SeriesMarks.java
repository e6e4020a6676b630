// Stand-in for the marks of a series of com.talverex.teechart (chart renderer that can't be had):
// the texts written at the points.
package com.talverex.teechart.styles;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SeriesMarks {
	private final Series serie;
	private boolean visible;
	private MarksStyle style = MarksStyle.VALUE;

	SeriesMarks(Series serie) {
		this.serie = serie;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public MarksStyle getStyle() {
		return style;
	}

	public void setStyle(MarksStyle style) {
		this.style = style;
	}

	// the point's share of the series' total, as "12.5 %"; the callers pass false for the flag, which this stand-in ignores
	public String percentString(int index, boolean addTotal) {
		double total = 0;
		for (int i = 0; i < serie.getCount(); i++)
			total += Math.abs(serie.yValues.getValue(i));
		double percent = total == 0 ? 0 : 100 * Math.abs(serie.yValues.getValue(index)) / total;
		return new DecimalFormat("##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(percent) + " %";
	}
}
