// Stand-in for com.talverex.teechart.styles.Line (chart renderer that can't be had): drawn as a plain line.
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;
import com.talverex.teechart.drawing.ChartPen;

public class Line extends Series {
	private final ChartPen linePen = new ChartPen();
	private final ChartPen outLine = new ChartPen();
	private final SeriesPointer pointer = new SeriesPointer();
	private CustomStack stacked = CustomStack.NONE;

	public Line(Chart chart) {
		super(chart);
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getOutLine() {
		return outLine;
	}

	public SeriesPointer getPointer() {
		return pointer;
	}

	public void setStacked(CustomStack stacked) {
		this.stacked = stacked;
	}
}
