/*
 * Lookups by element match two strings ignoring case and anything else by equals, with null
 * matching null. Adding does not deduplicate, so "A" and "a" can both be present and indexOf
 * returns the first.
 */
package wfr.util;

import java.util.ArrayList;

/**
 * List whose lookups of strings ignore the case.
 */
public class ArrayListCI<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < size(); i++) {
			if (same(o, get(i)))
				return i;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		for (int i = size() - 1; i >= 0; i--) {
			if (same(o, get(i)))
				return i;
		}
		return -1;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	@Override
	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i == -1)
			return false;
		// i is an int, so this calls remove(int) and removes the element at that index whatever
		// its case.
		remove(i);
		return true;
	}

	private static boolean same(Object x, Object y) {
		// Case is ignored only when both sides are strings; e.g. the string "A" against the
		// character 'A' goes to equals and does not match.
		if (x instanceof String && y instanceof String)
			return ((String) x).equalsIgnoreCase((String) y);
		return x == null ? y == null : x.equals(y);
	}
}
