// Stand-in for com.talverex.teechart.drawing.Color (chart renderer that can't be had): a colour from a hex code.
package com.talverex.teechart.drawing;

public class Color extends java.awt.Color {
	private static final long serialVersionUID = 1L;

	public static final Color BLACK = new Color(0);

	public Color(int rgb) {
		super(rgb);
	}

	// "RRGGBB", with or without a leading '#'
	public static Color fromCode(String code) {
		return new Color(Integer.parseInt(code.startsWith("#") ? code.substring(1) : code, 16));
	}
}
