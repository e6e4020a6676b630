// Stand-in for com.talverex.teechart.legend.Legend (chart renderer that can't be had): the legend's settings.
package com.talverex.teechart.legend;

import com.talverex.teechart.drawing.Color;

public class Legend {
	private boolean visible = true;
	private LegendAlignment alignment = LegendAlignment.RIGHT;
	private LegendStyle legendStyle = LegendStyle.AUTO;
	private LegendTextStyle textStyle = LegendTextStyle.PLAIN;
	private Color color;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public LegendAlignment getAlignment() {
		return alignment;
	}

	public void setAlignment(LegendAlignment alignment) {
		this.alignment = alignment;
	}

	public LegendStyle getLegendStyle() {
		return legendStyle;
	}

	public void setLegendStyle(LegendStyle legendStyle) {
		this.legendStyle = legendStyle;
	}

	public LegendTextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(LegendTextStyle textStyle) {
		this.textStyle = textStyle;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
