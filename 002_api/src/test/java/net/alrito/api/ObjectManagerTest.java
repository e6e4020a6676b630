/*
 * Checks that ObjectManager gives an equal object the id it already issued and returns the first
 * instance stored. After remove it forgets both the id and the object.
 */
package net.alrito.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The object registry. */
class ObjectManagerTest {

	@Test
	void keepsOneIdPerObject() {
		String value = new String("objeto");
		String id = ObjectManager.put(value);
		assertEquals(id, ObjectManager.put(new String("objeto")));
		assertSame(value, ObjectManager.get(id));
		ObjectManager.remove(id);
		assertNull(ObjectManager.get(id));
		assertNull(ObjectManager.getKey(value));
	}
}
