package wfr.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wfr.util.WFRConfig;

/**
 * The web jobs in their host: Jetty serves src/main/webapp (web.xml, wfr.tld, index.jsp) and the
 * test pages of src/test/webapp on a free localhost port.
 */
class ContainerTest {
	private static Server server;
	private static URI base;

	@BeforeAll
	static void start() throws Exception {
		server = new Server(new InetSocketAddress("localhost", 0));
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext();
		app.setContextPath("/wfr");
		app.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wfr/");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String line(String page, String name) {
		int start = page.indexOf(name + "=") + name.length() + 1;
		return page.substring(start, page.indexOf('\n', start)).trim();
	}

	@Test
	void pageControllerReportsTheMissingSystemAndSkipsItsBody() throws Exception {
		String page = get("").body();
		assertTrue(page.contains("[ERROR_SPECIFY_SYSTEM_CODE]"), page);
		assertTrue(page.contains("SystemNotFoundException\tat wfr.sys.WFRLoader.getWFR"), page);
		assertTrue(page.contains("wfr.tags.JSPControllerTag.doStartTag"), page);
		assertFalse(page.contains("System loaded."), page);
		assertTrue(page.contains("Hello, guest!"), page);
		// the request reaches the page's helpers, which read it from HTMLInterface.CURRENT_REQUEST
		assertEquals("false", line(get("page.jsp").body(), "authenticated"));
	}

	@Test
	void adminControllerSetsUpTheConfigurationAndRefusesWithoutAnAdministrator() throws Exception {
		String refused = get("admin.jsp").body();
		assertTrue(refused.contains("WFRUserNotLogged\n\tat wfr.sys.HTMLInterface.HTMLAdminInterface.checkJSPAccess"), refused);
		assertTrue(new File(WFRConfig.dir(), "WEB-INF/web.xml").exists());
		String open = get("admin.jsp?open=true").body();
		assertFalse(open.contains("WFRUserNotLogged"), open);
		assertTrue(open.contains("admin page"), open);
	}

	@Test
	void messageTagsFormatEscapeAndStore() throws Exception {
		String page = get("tags.jsp?src=a.js&a=it%27s&b=two").body();
		assertEquals("two/it's", line(page, "message"));
		assertEquals("its", line(page, "js"));
		assertEquals("[ERROR_ERROR_NOT_SPECIFIED]", line(page, "stored"));
		assertTrue(get("tags.jsp?src=a.js&orphan=1").body().contains("JspException: [ERROR_UNDEFINED_MESSAGE_TAG]"));
	}

	@Test
	void importTagWritesTheScriptPathWithItsVersion() throws Exception {
		assertEquals("JavaScript1.2lib/a.js", line(get("tags.jsp?src=lib/a.js").body(), "import"));
		assertEquals("JavaScript1.5lib/a.js", line(get("tags.jsp?src=lib/a.js&version=JavaScript1.5").body(), "import"));
		assertTrue(get("tags.jsp?src=").body().contains("JspException: [ERROR_UNDEFINED_FILE_PATH]"));
	}

	@Test
	void elFunctions() throws Exception {
		assertTrue(get("").body().contains("Runtime version 3.9.2.11_BETA, charset UTF-8, edition Extreme"));
		assertEquals("true", line(get("tags.jsp?src=a.js").body(), "locales"));
	}

	@Test
	void actionsReachTheirClasses() throws Exception {
		String[][] actions = { { "closeform.do", "CloseformAction", "ERROR_SYSTEM_NOT_LOADED" },
				{ "ruleopenform.do", "RuleopenformAction", "ERROR_SPECIFY_SYSTEM_CODE" },
				{ "saveshortcut.do", "SaveshortcutAction", "ERROR_SPECIFY_SYSTEM_CODE" },
				{ "treeViewLoad.do", "TreeViewLoadAction", "ERROR_SPECIFY_SYSTEM_CODE" },
				{ "ruleDebugResumeAll.do", "RuleDebugResumeAllAction", "ERROR_SPECIFY_SYSTEM_CODE" } };
		for (String[] action : actions) {
			String page = get(action[0]).body();
			assertTrue(page.contains("[" + action[2] + "]") && page.contains("at wfr.web.actions." + action[1] + "."), page);
		}
	}

	@Test
	void servletsAnswer() throws Exception {
		assertEquals("[ERROR_REPORT_IMPORT_FAIL]null", get("InsertImport").body().trim());
		HttpResponse<String> upload = get("NewFileUpload");
		assertEquals(200, upload.statusCode());
		assertEquals("", upload.body());
	}
}
