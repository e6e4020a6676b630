/*
 * Checks how Resources.getInstance picks a locale for a request built as a dynamic proxy: the
 * locale parameter first, then a cookie, then the browser's languages. The chosen instance is also
 * published for the current thread. The decimal separator of each instance shows which locale won:
 * a comma for French and a point for US English.
 */
package wfr.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourcesTest {

	@BeforeAll
	static void withoutServletContext() {
		// with a context, WFRConfig stops at a hidden string (the system property of its folder)
		WFRConfig.setContext((String) null);
	}

	@Test
	void localeOfTheRequest() {
		HttpSession session = session();
		Resources french = Resources.getInstance(request(session, "fr_FR", null));
		assertEquals(',', french.getDecimalSymbols().getDecimalSeparator());
		assertSame(french, Resources.getThreadResources());
		// With no parameter and no cookie on the same session, the very instance made before comes
		// back.
		assertSame(french, Resources.getInstance(request(session, null, null)));
		// a new session: the cookie; a locale that is not offered gives the first of the browser's languages that is
		Resources cookie = Resources.getInstance(request(session(), null, new Cookie("WebrunLocale", "fr_FR")));
		assertEquals(',', cookie.getDecimalSymbols().getDecimalSeparator());
		// Neither de_DE nor Locale.GERMANY is taken, so the point separator comes from Locale.US.
		Resources offered = Resources.getInstance(request(session(), "de_DE", null, Locale.GERMANY, Locale.US));
		assertEquals('.', offered.getDecimalSymbols().getDecimalSeparator());
	}

	/**
	 * Only four request methods answer and any other returns null, so the code under test sees no
	 * headers or attributes. getLocales yields exactly the locales passed, possibly none.
	 */
	private static HttpServletRequest request(HttpSession session, String locale, Cookie cookie, Locale... accepted) {
		return (HttpServletRequest) Proxy.newProxyInstance(ResourcesTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter": return "locale".equals(args[0]) ? locale : null;
					case "getSession": return session;
					case "getCookies": return cookie == null ? null : new Cookie[] { cookie };
					case "getLocales": return Collections.enumeration(Arrays.asList(accepted));
					default: return null;
					}
				});
	}

	/**
	 * setAttribute stores into a map, and every other call reads the map by its first argument,
	 * which is what getAttribute needs.
	 */
	private static HttpSession session() {
		Map<Object, Object> attributes = new HashMap<>();
		return (HttpSession) Proxy.newProxyInstance(ResourcesTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put(args[0], args[1]) : attributes.get(args[0]));
	}
}
