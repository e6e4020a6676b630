/*
 * Names the row data a grid can pass to its events, parsed from free text and rendered as a
 * JavaScript array of names.
 */
package wfr.sys.HTMLInterface;

import java.util.ArrayList;
import java.util.List;

import wfr.rules.Variant;

/**
 * Dados da linha que a grade passa aos seus eventos.
 */
public enum GridEventParam {
	PRIMARY_KEY_LIST, QUERY_VALUES_LIST;

	public static List<GridEventParam> asList(String params) {
		List<GridEventParam> list = new ArrayList<GridEventParam>();
		// Splits on runs of non-word characters and matches names ignoring case; unknown words are
		// dropped and repeats kept once, so "query_values_list, Primary_Key_List
		// query_values_list" gives QUERY_VALUES_LIST then PRIMARY_KEY_LIST.
		for (String param : params.split("\\W+"))
			for (GridEventParam p : values())
				if (p.name().equalsIgnoreCase(param) && !list.contains(p))
					list.add(p);
		return list;
	}

	public static String asStringArray(List<GridEventParam> params) {
		List<String> names = new ArrayList<String>();
		for (GridEventParam p : params)
			names.add(p.name());
		return new Variant(names).toJS();
	}
}
