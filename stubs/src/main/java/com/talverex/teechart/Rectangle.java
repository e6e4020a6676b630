// Stand-in for com.talverex.teechart.Rectangle (chart renderer that can't be had): the legend's bounds.
package com.talverex.teechart;

public class Rectangle extends java.awt.Rectangle {
	private static final long serialVersionUID = 1L;
}
