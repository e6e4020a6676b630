// Stand-in for com.talverex.teechart.legend.LegendResolver (chart renderer that can't be had):
// lets the caller change the legend's texts.
package com.talverex.teechart.legend;

import com.talverex.teechart.Rectangle;

public interface LegendResolver {
	String getItemText(Legend legend, LegendStyle legendStyle, int index, String text);

	Rectangle getBounds(Legend legend, Rectangle rectangle);

	LegendItemCoordinates getItemCoordinates(Legend legend, LegendItemCoordinates coordinates);
}
