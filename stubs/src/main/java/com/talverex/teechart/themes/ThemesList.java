// Stand-in for com.talverex.teechart.themes.ThemesList (chart renderer that can't be had).
// This stand-in paints one plain style, so a theme changes nothing.
package com.talverex.teechart.themes;

import com.talverex.teechart.Chart;

public class ThemesList {
	public static void applyTheme(Chart chart, int theme) {
	}
}
