// Stand-in for com.talverex.teechart.legend.LegendStyle (chart renderer that can't be had).
package com.talverex.teechart.legend;

public enum LegendStyle {
	AUTO, LASTVALUES, PALETTE, SERIES, VALUES
}
