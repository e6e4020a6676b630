/*
 * Each menu entry type resolves its permission through WFRAccess and the user's groups. A group
 * gets permissions keyed by a menu code (fifth argument) or by a report code (fourth argument),
 * and a user joins that group. The test expects an item and a report to be matched by their menu
 * codes, a maker report by its report code, and a separator to get the shared default permission.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WFRMenuTest {

	@Test
	void menuEntriesTakeTheirPermissions() throws Exception {
		TestSystem system = new TestSystem("ABC", false);
		WFRAccess access = new WFRAccess(system, null);
		// addGroup answers the new group's id, turned into text because the permission lookups
		// take it as a string.
		String sales = String.valueOf(access.addGroup("Sales"));
		WFRAccessUser ana = new WFRAccessUser(1, "ana", "Ana", 'N', 0, null);
		ana.addGroup(access.getGroup(sales));
		// Each permission changes one flag, so each assertion below shows which key an entry used:
		// 7 for the item, 8 for the report's menu code, 43 for the maker's report code.
		access.getGroupPermission(sales, null, null, null, "7").setVisible(false);
		access.getGroupPermission(sales, null, null, null, "8").setEnabled(false);
		access.getGroupPermission(sales, null, null, "43", null).setReadOnly(true);

		WFRMenu root = new WFRMenuItem(system, "Cadastro", "7", null);
		WFRMenuReport report = new WFRMenuReport(system, 8, 42, "Vendas");
		WFRMenuMakerReport maker = new WFRMenuMakerReport(system, 9, 43, "Estoque");
		// addSubMenu returns the menu it was called on, so the whole chain adds to root; that is
		// why get(1) is the maker and get(2) the separator.
		root.addSubMenu(report).addSubMenu(maker).addSubMenu(new WFRMenuSeparator(system, "10"));

		assertFalse(root.getPermission(ana, access).getVisible());
		assertFalse(root.getSubMenus().get(0).getPermission(ana, access).getEnabled());
		assertTrue(root.getSubMenus().get(1).getPermission(ana, access).getReadOnly());
		// assertSame: the separator gets the very default object, not a copy.
		assertSame(access.getDefaultPermission(), root.getSubMenus().get(2).getPermission(ana, access));
		// a report entry registers with the system under its report code, loaded on first use
		assertTrue(system.reports.get("42") == report && !system.reportIsLoaded("42"));
	}
}
