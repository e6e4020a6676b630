// Stand-in for com.talverex.teechart.TChart (chart renderer that can't be had): holds the chart's
// settings and series and paints them plainly (title, bars, lines or pie slices, legend).
package com.talverex.teechart;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import com.talverex.teechart.axis.Axes;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.exports.Export;
import com.talverex.teechart.legend.Legend;
import com.talverex.teechart.legend.LegendAlignment;
import com.talverex.teechart.legend.LegendResolver;
import com.talverex.teechart.legend.LegendTextStyle;
import com.talverex.teechart.styles.Pie;
import com.talverex.teechart.styles.Series;

public class TChart {
	private static final int LEGEND_WIDTH = 120;

	private final Chart chart = new Chart(this);
	private final Header header = new Header();
	private final Legend legend = new Legend();
	private final Aspect aspect = new Aspect();
	private final Axes axes = new Axes();
	private final Export export = new Export(this);
	private Color backColor;
	private LegendResolver legendResolver;

	public Chart getChart() {
		return chart;
	}

	public Header getHeader() {
		return header;
	}

	public Legend getLegend() {
		return legend;
	}

	public Aspect getAspect() {
		return aspect;
	}

	public Axes getAxes() {
		return axes;
	}

	public Export getExport() {
		return export;
	}

	public Series getSeries(int index) {
		return chart.getSeries(index);
	}

	public void setText(String text) {
		header.text = text;
	}

	public void setBackColor(Color backColor) {
		this.backColor = backColor;
	}

	public void setLegendResolver(LegendResolver legendResolver) {
		this.legendResolver = legendResolver;
	}

	public void paint(Graphics2D g, int width, int height) {
		if (aspect.smoothingMode)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(backColor != null ? backColor : java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		int top = 10;
		if (header.visible && header.text != null && header.text.length() > 0) {
			g.setColor(java.awt.Color.BLACK);
			g.drawString(header.text, (width - g.getFontMetrics().stringWidth(header.text)) / 2, 20);
			top = 30;
		}
		List<String> texts = new ArrayList<String>();
		List<java.awt.Color> colors = new ArrayList<java.awt.Color>();
		if (legend.isVisible())
			legendItems(texts, colors);
		int legendWidth = texts.isEmpty() ? 0 : LEGEND_WIDTH;
		boolean legendLeft = legend.getAlignment() == LegendAlignment.LEFT;
		java.awt.Rectangle plot = new java.awt.Rectangle(10 + (legendLeft ? legendWidth : 0), top,
				width - 20 - legendWidth, height - top - 10);
		if (axes.isVisible()) {
			g.setColor(java.awt.Color.GRAY);
			g.drawLine(plot.x, plot.y, plot.x, plot.y + plot.height);
			g.drawLine(plot.x, plot.y + plot.height, plot.x + plot.width, plot.y + plot.height);
		}
		for (int k = 0; k < chart.series.size(); k++)
			chart.series.get(k).draw(g, plot, k);
		int x = legendLeft ? 10 : width - legendWidth;
		if (!texts.isEmpty() && legend.getColor() != null) {
			g.setColor(legend.getColor());
			g.fillRect(x - 4, top, legendWidth - 6, texts.size() * 16 + 4);
		}
		for (int i = 0; i < texts.size(); i++) {
			g.setColor(colors.get(i));
			g.fillRect(x, top + 6 + i * 16, 8, 8);
			g.setColor(java.awt.Color.BLACK);
			g.drawString(texts.get(i), x + 12, top + 14 + i * 16);
		}
	}

	// one item a point of a pie, else one a series; texts pass through the legend resolver
	private void legendItems(List<String> texts, List<java.awt.Color> colors) {
		for (int k = 0; k < chart.series.size(); k++) {
			Series serie = chart.series.get(k);
			if (serie instanceof Pie) {
				for (int i = 0; i < serie.getCount(); i++) {
					String text = legend.getTextStyle() == LegendTextStyle.PERCENT ? serie.getMarks().percentString(i, false)
							: legend.getTextStyle() == LegendTextStyle.VALUE ? serie.formatValue(i) : serie.getLabel(i);
					texts.add(legendResolver != null ? legendResolver.getItemText(legend, legend.getLegendStyle(), i, text) : text);
					colors.add(Series.palette(i));
				}
			} else if (serie.isShowInLegend()) {
				String text = serie.getDescription();
				texts.add(legendResolver != null ? legendResolver.getItemText(legend, legend.getLegendStyle(), texts.size(), text) : text);
				colors.add(serie.getPaintColor(k));
			}
		}
	}
}
