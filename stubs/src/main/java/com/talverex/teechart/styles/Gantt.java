// Stand-in for com.talverex.teechart.styles.Gantt (chart renderer that can't be had): tasks from a start to an
// end date, one row each, drawn as plain bars.
package com.talverex.teechart.styles;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.talverex.teechart.Chart;
import com.talverex.teechart.DateTime;
import com.talverex.teechart.drawing.ChartPen;

/**
 * Keeps each task's start as its x value and its end in a parallel list, then draws one bar per
 * row, scaling from the earliest start to the latest end across the width.
 */
public class Gantt extends Series {
	private final ValueList endValues = new ValueList();
	private final ValueList nextTasks = new ValueList();
	private final ChartPen linePen = new ChartPen();
	private final ChartPen connectingPen = new ChartPen();

	public Gantt(Chart chart) {
		super(chart);
	}

	public void add(DateTime start, DateTime end, int y, String label) {
		add(start.getTime(), y, label);
		endValues.add(end.getTime());
		nextTasks.add(-1);
	}

	public ValueList getNextTasks() {
		return nextTasks;
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getConnectingPen() {
		return connectingPen;
	}

	@Override
	public void draw(Graphics2D g, Rectangle r, int seriesIndex) {
		int n = getCount();
		if (n == 0)
			return;
		double min = xValues.getValue(0), max = endValues.getValue(0);
		for (int i = 0; i < n; i++) {
			min = Math.min(min, xValues.getValue(i));
			max = Math.max(max, endValues.getValue(i));
		}
		double range = max > min ? max - min : 1;
		int rowHeight = Math.max(1, r.height / n);
		for (int i = 0; i < n; i++) {
			int x0 = r.x + (int) (r.width * (xValues.getValue(i) - min) / range);
			int x1 = r.x + (int) (r.width * (endValues.getValue(i) - min) / range);
			g.setColor(palette(i));
			g.fillRect(x0, r.y + i * rowHeight + 2, Math.max(1, x1 - x0), Math.max(1, rowHeight - 4));
			g.setColor(java.awt.Color.BLACK);
			g.drawString(getLabel(i), x0 + 2, r.y + i * rowHeight + rowHeight / 2 + 4);
		}
	}
}
