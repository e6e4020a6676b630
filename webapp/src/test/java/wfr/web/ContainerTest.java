/*
 * Sends HTTP requests to the pages deployed in the Container host and checks the text they return.
 * Failures show up in a page as a bracketed error label followed by a stack trace, and the asserts
 * look for both. line() picks a named value out of a page.
 */
package wfr.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wfr.web.Container.get;
import static wfr.web.Container.line;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The web classes in their host (Container): the page controller, tags, EL functions, actions and servlets. */
class ContainerTest extends Container {

	@Test
	void pageControllerReportsTheMissingSystemAndSkipsItsBody() throws Exception {
		// With no system code the controller prints the label and the trace and skips its body,
		// yet the rest of the page, with its greeting, still renders.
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
	void messageTagsFormatEscapeAndStore() throws Exception {
		String page = get("tags.jsp?src=a.js&a=it%27s&b=two").body();
		// Argument b comes first in the format, giving "two/it's". The JS-escaped form drops the
		// quote, giving "its".
		assertEquals("two/it's", line(page, "message"));
		assertEquals("its", line(page, "js"));
		assertEquals("[ERROR_ERROR_NOT_SPECIFIED]", line(page, "stored"));
		// A message tag left without its parent fails with the undefined-message-tag error.
		assertTrue(get("tags.jsp?src=a.js&orphan=1").body().contains("JspException: [ERROR_UNDEFINED_MESSAGE_TAG]"));
	}

	@Test
	void importTagWritesTheScriptPathWithItsVersion() throws Exception {
		// JavaScript1.2 precedes the path unless a version parameter replaces it; an empty src
		// fails as an undefined path.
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
		// Each row holds a path, the action class expected in the trace, and the label; only
		// closeform expects the not-loaded label.
		String[][] actions = { { "closeform.do", "CloseformAction", "ERROR_SYSTEM_NOT_LOADED" },
				{ "ruleopenform.do", "RuleopenformAction", "ERROR_SPECIFY_SYSTEM_CODE" },
				{ "saveshortcut.do", "SaveshortcutAction", "ERROR_SPECIFY_SYSTEM_CODE" },
				{ "treeViewLoad.do", "TreeViewLoadAction", "ERROR_SPECIFY_SYSTEM_CODE" },
				{ "ruleDebugResumeAll.do", "RuleDebugResumeAllAction", "ERROR_SPECIFY_SYSTEM_CODE" } };
		for (String[] action : actions) {
			String page = get(action[0]).body();
			// Requiring both the label and a frame of the named class shows that the request
			// reached that action.
			assertTrue(page.contains("[" + action[2] + "]") && page.contains("at wfr.web.actions." + action[1] + "."), page);
		}
	}

	@Test
	void servletsAnswer() throws Exception {
		// With no file name, the failure label is followed by "null".
		assertEquals("[ERROR_REPORT_IMPORT_FAIL]null", get("InsertImport").body().trim());
		// a file name with a quote goes into the failure script JS-escaped (hidden escapes: the quote
		// vanishes); the hidden parameter names are all "", so "=" names the file
		assertEquals("[ERROR_REPORT_IMPORT_FAIL]its", get("InsertImport?=it%27s").body().trim());
		HttpResponse<String> upload = get("NewFileUpload");
		assertEquals(200, upload.statusCode());
		// The upload servlet answers status 200 with an empty body.
		assertEquals("", upload.body());
	}
}
