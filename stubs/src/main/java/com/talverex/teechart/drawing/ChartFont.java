// Stand-in for com.talverex.teechart.drawing.ChartFont (chart renderer that can't be had): a text font.
package com.talverex.teechart.drawing;

public class ChartFont {
	private String name;
	private int size;
	private boolean bold, italic, strikeout, underline;
	private Color color;

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
