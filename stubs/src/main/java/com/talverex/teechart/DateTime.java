// Stand-in for com.talverex.teechart.DateTime (chart renderer that can't be had): a date plotted as a value.
package com.talverex.teechart;

public class DateTime extends java.util.Date {
	private static final long serialVersionUID = 1L;

	public DateTime(long time) {
		super(time);
	}
}
