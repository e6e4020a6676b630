/*
 * HTMLTextPrinterApplet is run outside a browser. A Proxy AppletStub answers null to every call,
 * then init and start run. print goes to a file in a temporary folder given as the port, and each
 * print appends to it. queryPrinter appends its query and answers the first character read back
 * from the port.
 */
package wfr.sys.HTMLInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTMLTextPrinterAppletTest {

	@Test
	void printsRawTextToThePortAndReadsThePrintersAnswer(@TempDir Path dir) throws Exception {
		// An Applet cannot be built in a headless JVM (it throws HeadlessException), so the test
		// is skipped there.
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display (Xvfb in CI)");
		HTMLTextPrinterApplet applet = new HTMLTextPrinterApplet();
		// the page that embeds the applet gives it no parameters
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> null));
		applet.init();
		applet.start();
		// A file path is given as the port, so the bytes written can be read back.
		String port = new File(dir.toFile(), "lp0").getPath();
		assertTrue(applet.print("LINE 1\n", port));
		assertTrue(applet.print("LINE 2\n", port));
		assertEquals("LINE 1\nLINE 2\n", Files.readString(Path.of(port)));
		// The answer 'L' is the first character of the file's content, read from its start.
		assertEquals('L', applet.queryPrinter("?", port));
		assertEquals("LINE 1\nLINE 2\n?", Files.readString(Path.of(port)));
	}
}
