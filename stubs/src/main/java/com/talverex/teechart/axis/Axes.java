// Stand-in for the axes of a chart of com.talverex.teechart (chart renderer that can't be had).
package com.talverex.teechart.axis;

public class Axes {
	private boolean visible = true;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
