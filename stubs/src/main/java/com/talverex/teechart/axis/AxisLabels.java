// Stand-in for com.talverex.teechart.axis.AxisLabels (chart renderer that can't be had): the label formats of an axis.
// The plain image drawn by this stand-in has no axis labels.
package com.talverex.teechart.axis;

public class AxisLabels {
	private String dateTimeFormat = "";
	private String valueFormat = "";

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public void setValueFormat(String valueFormat) {
		this.valueFormat = valueFormat;
	}
}
