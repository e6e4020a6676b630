// Stand-in for com.talverex.teechart.styles.Series (chart renderer that can't be had): the points of one
// series (x, y, label) and their plain drawing as bars or a line.
package com.talverex.teechart.styles;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import com.talverex.teechart.Chart;
import com.talverex.teechart.DateTime;
import com.talverex.teechart.drawing.Color;

/**
 * Holds a series' points in parallel x, y and label lists, registers itself with its chart when
 * constructed, and draws all points in one pass. Mark texts come from the percent share, the label
 * or the value format, and pass through a resolver when one is set. Colours come from a hue
 * palette unless a colour is set. With colorEach, each bar takes its own palette colour, while a
 * line keeps one colour.
 */
public abstract class Series {

	public interface MarkTextResolver {
		String getMarkText(int index, String text);
	}

	private final Chart chart;
	final ValueList xValues = new ValueList();
	final ValueList yValues = new ValueList();
	private final List<String> labels = new ArrayList<String>();
	private final SeriesMarks marks = new SeriesMarks(this);
	private boolean showInLegend = true;
	private boolean colorEach;
	private Color color;
	private String title = "";
	private String valueFormat = "";
	private MarkTextResolver markTextResolver;

	protected Series(Chart chart) {
		this.chart = chart;
		chart.addSeries(this);
	}

	public static java.awt.Color palette(int index) {
		return java.awt.Color.getHSBColor(index * 0.13f % 1f, 0.7f, 0.9f);
	}

	public Chart getChart() {
		return chart;
	}

	public int getCount() {
		return yValues.getCount();
	}

	public SeriesMarks getMarks() {
		return marks;
	}

	public String getLabel(int index) {
		return labels.get(index);
	}

	public boolean isShowInLegend() {
		return showInLegend;
	}

	public void setShowInLegend(boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public java.awt.Color getPaintColor(int seriesIndex) {
		return color != null ? color : palette(seriesIndex);
	}

	public void setColorEach(boolean colorEach) {
		this.colorEach = colorEach;
	}

	public String getDescription() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValueFormat(String valueFormat) {
		this.valueFormat = valueFormat;
	}

	public void setMarkTextResolver(MarkTextResolver markTextResolver) {
		this.markTextResolver = markTextResolver;
	}

	public String formatValue(int index) {
		double value = yValues.getValue(index);
		return valueFormat.length() > 0 ? new DecimalFormat(valueFormat).format(value) : String.valueOf(value);
	}

	protected String markText(int index) {
		String text = marks.getStyle() == MarksStyle.PERCENT ? marks.percentString(index, false)
				: marks.getStyle() == MarksStyle.LABEL && labels.get(index).length() > 0 ? labels.get(index) : formatValue(index);
		return markTextResolver != null ? markTextResolver.getMarkText(index, text) : text;
	}

	public void add(double value) {
		add(getCount(), value, "");
	}

	public void add(double value, String label) {
		add(getCount(), value, label);
	}

	public void add(double x, double y) {
		add(x, y, "");
	}

	public void add(double x, double y, String label) {
		xValues.add(x);
		yValues.add(y);
		labels.add(label != null ? label : "");
	}

	public void add(DateTime x, DateTime y) {
		add(x.getTime(), y.getTime(), "");
	}

	public void add(DateTime x, double y, String label) {
		add(x.getTime(), y, label);
	}

	// bars from zero, or a line for the line and area styles, one slot a point
	public void draw(Graphics2D g, Rectangle r, int seriesIndex) {
		int n = getCount();
		if (n == 0)
			return;
		double min = 0, max = 0;
		for (int i = 0; i < n; i++) {
			min = Math.min(min, yValues.getValue(i));
			max = Math.max(max, yValues.getValue(i));
		}
		double range = max > min ? max - min : 1;
		int base = r.y + (int) (r.height * max / range);
		int barWidth = Math.max(1, r.width / (2 * n));
		boolean line = this instanceof Line || this instanceof FastLine || this instanceof HorizLine
				|| this instanceof Area || this instanceof HorizArea;
		int[] xs = new int[n], ys = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = r.x + (2 * i + 1) * r.width / (2 * n);
			ys[i] = r.y + (int) (r.height * (max - yValues.getValue(i)) / range);
			g.setColor(colorEach ? palette(i) : getPaintColor(seriesIndex));
			if (!line)
				g.fillRect(xs[i] - barWidth / 2, Math.min(ys[i], base), barWidth, Math.abs(base - ys[i]));
			if (marks.isVisible()) {
				g.setColor(java.awt.Color.BLACK);
				g.drawString(markText(i), xs[i], ys[i] - 2);
			}
		}
		if (line) {
			g.setColor(getPaintColor(seriesIndex));
			g.drawPolyline(xs, ys, n);
		}
	}
}
