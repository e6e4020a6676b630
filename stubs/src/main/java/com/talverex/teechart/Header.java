// Stand-in for the title of a chart of com.talverex.teechart (chart renderer that can't be had).
package com.talverex.teechart;

public class Header {
	boolean visible;
	String text = "";

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
