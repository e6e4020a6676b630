// Stand-in for the inner chart of com.talverex.teechart (chart renderer that can't be had): holds the series.
package com.talverex.teechart;

import java.util.ArrayList;
import java.util.List;

import com.talverex.teechart.styles.Series;

public class Chart {
	private final Object parent;
	final List<Series> series = new ArrayList<Series>();

	Chart(Object parent) {
		this.parent = parent;
	}

	public Object getParent() {
		return parent;
	}

	public void addSeries(Series serie) {
		series.add(serie);
	}

	public Series getSeries(int index) {
		return series.get(index);
	}
}
