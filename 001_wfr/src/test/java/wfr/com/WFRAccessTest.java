/*
 * Exercises WFRAccess on a TestSystem. The first test runs twice, with the groups' default
 * permission on and off, checking the merged form and component rights of a user in two groups,
 * and that a user in one group gets that group's own permission object or the shared default. The
 * second checks that users join an existing group or get a new one of their own, the error for an
 * unknown group, and how getUser treats the group a logon rule answers, including that a call with
 * its last flag true succeeds for an unknown group and yields a root manager.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;

class WFRAccessTest {

	@Test
	void severalGroupsMergeAsTheSystemsDefaultPermissionSays() throws Exception {
		for (boolean groupsDefault : new boolean[] { true, false }) {
			WFRAccess access = new WFRAccess(new TestSystem("ABC", groupsDefault), null);
			// addGroup returns an int id, and permissions are keyed by its string form.
			String sales = String.valueOf(access.addGroup("Sales"));
			String stock = String.valueOf(access.addGroup("Stock"));
			// Sales hides form 10, Stock disables it and Sales makes component 3 read-only, so
			// each right is withheld by one group and left alone by the other.
			access.getGroupPermission(sales, "10", null, null, null).setVisible(false);
			access.getGroupPermission(stock, "10", null, null, null).setEnabled(false);
			access.getGroupPermission(sales, "10", "3", null, null).setReadOnly(true);
			WFRAccessUser ana = new WFRAccessUser(1, "ana", "Ana", 'N', 0, null);
			ana.addGroup(access.getGroup(sales));
			ana.addGroup(access.getGroup(stock));

			// E.g. with groupsDefault true, Stock keeps the form visible and Sales keeps it
			// enabled, and Stock's lack of an entry for component 3 leaves it editable; with
			// false, each withholding group wins.
			WFRAccessPermission form = access.getFormPermission(ana, "10");
			WFRAccessPermission component = access.getComponentPermission(ana, "10", "3");
			// groups' default permission: a right that any group grants holds (a group without an entry grants all);
			// otherwise a right that any group withholds is withheld
			assertEquals(groupsDefault, form.getVisible());
			assertEquals(groupsDefault, form.getEnabled());
			assertEquals(!groupsDefault, component.getReadOnly());

			// one group: its own entry, or the default permission
			WFRAccessUser bob = new WFRAccessUser(2, "bob", "Bob", 'N', 0, null);
			bob.addGroup(access.getGroup(sales));
			// With a single group the stored permission object itself comes back, not a merged
			// copy; form 11 has no entry, so the shared default object comes back.
			assertSame(access.getGroupPermission(sales, "10", null, null, null), access.getFormPermission(bob, "10"));
			assertSame(access.getDefaultPermission(), access.getFormPermission(bob, "11"));
			// True for component 3, which a group has an entry for, and false for 4, which has
			// none.
			assertTrue(access.hasComRestrictions("10", "3"));
			assertFalse(access.hasComRestrictions("10", "4"));
		}
	}

	@Test
	void usersJoinTheirGroups() throws Exception {
		WFRAccess access = new WFRAccess(new TestSystem("ABC", true), null);
		int sales = access.addGroup("Sales");
		// Adding a user to an existing group returns that group's id.
		assertEquals(sales, access.addUser(sales, "ana", "Ana", 'N', 0, null));
		// -1 gives the user a new group of its own, which then holds just that user.
		int own = access.addUser(-1, "bob", "Bob", 'N', 0, null);
		assertNotEquals(sales, own);
		assertEquals(1, access.getGroup(String.valueOf(own)).getUsers().size());
		assertTrue(access.hasUser("ana") && access.hasUser("bob"));
		assertEquals(ExceptionMessage.ERROR_GROUP_NOT_FOUND,
				assertThrows(WFRException.class, () -> access.addUser(99, "eve", "Eve", 'N', 0, null)).getLabelMessage());

		// a logon rule answers the user's group
		assertSame(access.getGroup(String.valueOf(sales)), access.getUser("carl", null, sales, 'N', -1, null, false).getGroup());
		assertEquals(ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT,
				assertThrows(WFRUserNotLogged.class, () -> access.getUser("dan", null, 99, 'N', -1, null, false)).getLabelMessage());
		assertTrue(access.getUser("root", null, 99, 'N', -1, null, true).isRootManager());
	}
}
