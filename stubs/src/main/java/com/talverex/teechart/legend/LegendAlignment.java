// Stand-in for com.talverex.teechart.legend.LegendAlignment (chart renderer that can't be had).
package com.talverex.teechart.legend;

public enum LegendAlignment {
	LEFT, RIGHT, TOP, BOTTOM
}
