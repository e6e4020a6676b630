// Stand-in for com.talverex.teechart.legend.LegendTextStyle (chart renderer that can't be had).
package com.talverex.teechart.legend;

public enum LegendTextStyle {
	LEFTPERCENT, RIGHTPERCENT, LEFTVALUE, RIGHTVALUE, PERCENT, VALUE, XVALUE, XANDPERCENT, XANDVALUE, PLAIN
}
