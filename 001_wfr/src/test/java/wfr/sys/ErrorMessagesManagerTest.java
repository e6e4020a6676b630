/*
 * The shared ErrorMessagesManager on WFRLoader hands out a fresh id on every put, even for the
 * same text. get answers a message once and null after that. A blank message gets an empty id, and
 * a null id reads as an empty string.
 */
package wfr.sys;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ErrorMessagesManagerTest {

	@Test
	void messageIsHandedOnOnce() {
		ErrorMessagesManager manager = WFRLoader.errorMessagesManager;
		String id = manager.put("Falha");
		assertNotEquals(id, manager.put("Falha"));
		assertEquals("Falha", manager.get(id));
		assertNull(manager.get(id));
		assertEquals("", manager.put(" "));
		assertEquals("", manager.get(null));
	}
}
