// Stand-in for com.talverex.teechart.styles.Pie (chart renderer that can't be had): drawn as plain slices.
package com.talverex.teechart.styles;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.talverex.teechart.Chart;

/**
 * Draws slices sized by each absolute value's share of their sum, starting at 90 degrees.
 */
public class Pie extends Series {
	private boolean circled;
	private int explodeBiggest;

	public Pie(Chart chart) {
		super(chart);
	}

	public void setCircled(boolean circled) {
		this.circled = circled;
	}

	public void setExplodeBiggest(int explodeBiggest) {
		this.explodeBiggest = explodeBiggest;
	}

	@Override
	public void draw(Graphics2D g, Rectangle r, int seriesIndex) {
		double total = 0;
		for (int i = 0; i < getCount(); i++)
			total += Math.abs(yValues.getValue(i));
		int size = Math.min(r.width, r.height);
		double start = 90;
		for (int i = 0; i < getCount() && total > 0; i++) {
			double sweep = 360 * Math.abs(yValues.getValue(i)) / total;
			g.setColor(palette(i));
			g.fillArc(r.x + (r.width - size) / 2, r.y + (r.height - size) / 2, size, size, (int) Math.round(start), (int) Math.round(sweep));
			start += sweep;
		}
	}
}
