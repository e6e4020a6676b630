package wfr.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wfr.web.Container.get;

import java.io.File;

import org.junit.jupiter.api.Test;

import wfr.util.WFRConfig;

/**
 * The admin controller tag in its host. It sets WFRConfig up for the whole JVM, after which the
 * other pages answer differently (README), hence a class of its own.
 */
class AdminContainerTest extends Container {

	@Test
	void adminControllerSetsUpTheConfigurationAndRefusesWithoutAnAdministrator() throws Exception {
		String refused = get("admin.jsp").body();
		assertTrue(refused.contains("WFRUserNotLogged\n\tat wfr.sys.HTMLInterface.HTMLAdminInterface.checkJSPAccess"), refused);
		assertFalse(refused.contains("admin page"), refused);
		assertTrue(new File(WFRConfig.dir(), "WEB-INF/web.xml").exists());
		String open = get("admin.jsp?open=true").body();
		assertFalse(open.contains("WFRUserNotLogged"), open);
		assertTrue(open.contains("admin page"), open);
	}
}
