/*
 * Exercises SerializedList, backed by a file in a temporary folder, through appends, an insert,
 * lookups, removals by index and by item, and clear. The order is checked through the ids after
 * each step.
 */
package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Serializable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializedListTest {

	/**
	 * Item does not override equals, so when fresh Item objects are found by indexOf, remove and
	 * contains, the list is matching items by getGUID.
	 */
	static class Item implements GUIDInterface, Serializable {
		private static final long serialVersionUID = 1L;
		final String id;

		Item(String id) {
			this.id = id;
		}

		public String getGUID() {
			return id;
		}
	}

	private static String ids(SerializedList<Item> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
			s.append(list.get(i).id);
		return s.toString();
	}

	@Test
	void keepsOrderThroughInsertsAndRemovals(@TempDir File dir) {
		SerializedList<Item> list = new SerializedList<Item>(new File(dir, "list"));
		for (String id : "a,b,c,d,e,f,g,h,i,j,k,l".split(","))
			list.add(new Item(id));
		assertEquals("abcdefghijkl", ids(list));

		list.add(1, new Item("x"));
		assertEquals("axbcdefghijkl", ids(list));
		// After the insert the order is a, x, b, c, d, so d sits at index 4.
		assertEquals(4, list.indexOf(new Item("d")));

		assertEquals("a", list.remove(0).id);
		assertTrue(list.remove(new Item("f")));
		assertFalse(list.remove(new Item("f")));
		assertEquals("xbcdeghijkl", ids(list));
		assertTrue(list.contains(new Item("l")));
		assertFalse(list.contains(new Item("f")));

		list.clear();
		assertTrue(list.isEmpty());
	}
}
