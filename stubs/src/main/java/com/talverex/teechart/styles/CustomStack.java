// Stand-in for com.talverex.teechart.styles.CustomStack (chart renderer that can't be had).
package com.talverex.teechart.styles;

public enum CustomStack {
	STACK, NONE, STACK100, OVERLAP
}
