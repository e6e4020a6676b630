// Stand-in for com.talverex.teechart.legend.LegendItemCoordinates (chart renderer that can't be had):
// handed to a LegendResolver; this stand-in's legend places its items itself.
package com.talverex.teechart.legend;

public class LegendItemCoordinates {
}
