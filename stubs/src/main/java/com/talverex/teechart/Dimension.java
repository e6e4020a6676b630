// Stand-in for com.talverex.teechart.Dimension (chart renderer that can't be had): an image size.
package com.talverex.teechart;

public class Dimension extends java.awt.Dimension {
	private static final long serialVersionUID = 1L;

	public Dimension(int width, int height) {
		super(width, height);
	}
}
