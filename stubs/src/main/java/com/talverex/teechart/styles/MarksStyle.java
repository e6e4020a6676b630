// Stand-in for com.talverex.teechart.styles.MarksStyle (chart renderer that can't be had).
package com.talverex.teechart.styles;

public enum MarksStyle {
	LABEL, LABELPERCENT, LABELPERCENTTOTAL, LABELVALUE, LEGEND, PERCENT, PERCENTTOTAL, VALUE, XVALUE, XY
}
