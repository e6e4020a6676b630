// Stand-in for com.talverex.teechart.styles.MultiBars (chart renderer that can't be had).
package com.talverex.teechart.styles;

public enum MultiBars {
	SIDE, STACKED, SELFSTACK, NONE, STACKED100, SIDEALL
}
