// Stand-in for com.talverex.teechart.styles.MultiAreas (chart renderer that can't be had).
package com.talverex.teechart.styles;

public enum MultiAreas {
	STACKED, NONE, STACKED100
}
