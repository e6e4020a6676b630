// Stand-in for com.talverex.teechart.styles.PointerStyle (chart renderer that can't be had).
package com.talverex.teechart.styles;

public enum PointerStyle {
	RECTANGLE, CIRCLE, TRIANGLE, DOWNTRIANGLE, CROSS, DIAGCROSS, STAR, DIAMOND, SMALLDOT, NOTHING,
		LEFTTRIANGLE, RIGHTTRIANGLE, POLISHEDSPHERE
}
