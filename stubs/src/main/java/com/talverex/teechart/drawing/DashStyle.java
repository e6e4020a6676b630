// Stand-in for com.talverex.teechart.drawing.DashStyle (chart renderer that can't be had).
package com.talverex.teechart.drawing;

public enum DashStyle {
	DASHDOT
}
