/*
 * Tests of WebrunUtils that feed it servlet objects made by stub, whose answers come from a map
 * keyed by method name. They check three things: callRule reports an unknown system,
 * isAuthenticated reads the session of the request set in HTMLInterface.CURRENT_REQUEST, and
 * renderComponent rejects a name that leaves the page folder before it checks the licence.
 */
package net.alrito.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.alrito.api.AlriToException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wfr.exceptions.SystemNotFoundException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.HTMLInterface;

/** The page helpers, with servlet doubles that answer by method name. */
class WebrunUtilsTest {

	/**
	 * Arguments are ignored, so getParameter gives the same text for every parameter name. A name
	 * missing from the map answers null, which makes a call to a method returning a primitive
	 * throw NullPointerException.
	 */
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName())));
	}

	@Test
	void callRuleLoadsTheSystemFirst() {
		AlriToException e = assertThrows(AlriToException.class,
				() -> WebrunUtils.callRule("NOSUCHSYSTEM", "rule", new Variant[0]));
		// The cause is the failure message, so an unexpected cause shows in the report.
		assertTrue(e.getCause() instanceof SystemNotFoundException, String.valueOf(e.getCause()));
	}

	@Test
	void isAuthenticatedAsksTheSessionOfTheCurrentRequest() {
		HttpSession session = stub(HttpSession.class, Map.of());
		HTMLInterface.CURRENT_REQUEST.set(stub(HttpServletRequest.class, Map.of("getSession", session)));
		try {
			assertFalse(WebrunUtils.isAuthenticated("ABC"));
		} finally {
			// Cleared in finally so the request is not left set for later tests.
			HTMLInterface.CURRENT_REQUEST.remove();
		}
	}

	@Test
	void renderComponentKeepsToThePageFolderAndThenAsksTheLicence(@TempDir Path dir) {
		ServletContext application = stub(ServletContext.class,
				Map.of("getRealPath", new File(dir.toFile(), "pages/component.jsp").getPath()));
		HttpServletResponse response = stub(HttpServletResponse.class, Map.of());
		AlriToException outside = assertThrows(AlriToException.class, () -> WebrunUtils.renderComponent(
				stub(HttpServletRequest.class, Map.of("getParameter", "../secret.png")), response, application));
		assertEquals("Componente inválido.", outside.getMessage());
		AlriToException unlicensed = assertThrows(AlriToException.class, () -> WebrunUtils.renderComponent(
				stub(HttpServletRequest.class, Map.of("getParameter", "logo.png")), response, application));
		// The plain name passes the folder check and only then fails the licence check; with the
		// first assertion this fixes the order of the two checks.
		assertEquals("Licença inválida.", unlicensed.getMessage());
	}
}
