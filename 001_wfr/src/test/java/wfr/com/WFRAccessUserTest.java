/*
 * Tests WFRAccessUser's account checks and the logon captcha check in Functions. The first test
 * builds users whose date is ten days old with different letters and periods. It checks which
 * exception each check throws and that the root manager flag lets the same users through. The
 * second test starts a local HTTP service that answers as the captcha verifier, reached through
 * the JVM's proxy properties, and passes a proxied request to the captcha check.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.sql.Date;
import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.util.Functions;

class WFRAccessUserTest {

	@Test
	void accountValidity() throws Exception {
		Date tenDaysAgo = Date.valueOf(LocalDate.now().minusDays(10));
		WFRAccessUser expired = new WFRAccessUser(1, "ana", "Ana", 'E', 5, tenDaysAgo);
		// For the 'E' user with period 5, checkAccess(true) throws WFRUserNotLogged carrying the
		// expired label, while checkAccess(false) throws WFRAccessDenied instead.
		assertEquals(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED,
				assertThrows(WFRUserNotLogged.class, () -> expired.checkAccess(true)).getLabelMessage());
		assertThrows(WFRAccessDenied.class, () -> expired.checkAccess(false));
		assertThrows(WFRUserNotLogged.class, expired::checkAccessPeriodExpiredAtLogon);

		WFRAccessUser oldPassword = new WFRAccessUser(2, "bob", "Bob", 'T', 5, tenDaysAgo);
		// The 'T' user with the same date and period must change the password.
		assertEquals(ExceptionMessage.ERROR_CHANGE_PASSWORD,
				assertThrows(WFRMustChangePassword.class, () -> oldPassword.checkAccess(true)).getLabelMessage());
		assertThrows(WFRAccessDenied.class, () -> oldPassword.checkAccess(false));
		assertThrows(WFRMustChangePassword.class, oldPassword::checkMustChangePasswordAtLogon);

		// within its period, without expiry, or a root manager: access stands
		new WFRAccessUser(3, "carl", "Carl", 'E', 15, tenDaysAgo).checkAccess(true);
		// With the date still ten days back, period 15 passes for 'E', and 'N' with period 0
		// passes.
		new WFRAccessUser(4, "dan", "Dan", 'N', 0, tenDaysAgo).checkAccess(true);
		// The flag is set only after the throwing asserts, because it makes these same users pass.
		expired.setRootManager(true);
		expired.checkAccess(true);
		oldPassword.setRootManager(true);
		oldPassword.checkMustChangePasswordAtLogon();
	}

	@Test
	void logonCaptchaRefusesAnAnswerThatTheServiceRejects() throws Exception {
		// the captcha service answers "invalid", with an error code of its own
		HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		service.createContext("/verify", exchange -> {
			// The body has two lines, "false" and then an error code, which the captcha check
			// reads as a rejected answer.
			byte[] answer = "false\nverify-params-incorrect".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		service.start();
		// recaptcha4j posts to its fixed address; the HTTP proxy setting leads it to the service
		System.setProperty("http.proxyHost", "localhost");
		// Port 0 at creation lets the system choose a free port, which is read back here.
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		try {
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
					(proxy, method, args) -> method.getName().equals("getParameter") ? "answer" : method.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
			assertEquals(ExceptionMessage.ERROR_INCORRECT_CAPTCHA,
					assertThrows(WFRUserNotLogged.class, () -> Functions.checkLoginReCaptcha(request)).getLabelMessage());
		} finally {
			// The properties are cleared in finally so later HTTP calls in the same JVM are not
			// routed to the stopped service.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			service.stop(0);
		}
	}
}
