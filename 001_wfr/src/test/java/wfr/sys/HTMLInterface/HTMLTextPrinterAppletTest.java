/*
 * Drives HTMLTextPrinterApplet without a browser through a proxied AppletStub. With the port check
 * turned off, a plain file in a temporary folder serves as the port: each print appends to it, and
 * queryPrinter writes its query and reads an answer back. With no parameters the check is on, so
 * the same kind of file is refused.
 */
package wfr.sys.HTMLInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTMLTextPrinterAppletTest {

	@Test
	void printsRawTextToThePortAndReadsThePrintersAnswerWithThePortCheckOff(@TempDir Path dir) throws Exception {
		// Both tests are skipped on a headless JVM because the applet is an AWT component.
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display (Xvfb in CI)");
		HTMLTextPrinterApplet applet = new HTMLTextPrinterApplet();
		// the page turns the port check off (its parameter and the values that do so are hidden strings, "" here)
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> method.getName().equals("getParameter") ? "" : null));
		// init reads the page parameters; the second test calls only start, so nothing is read
		// from the stub.
		applet.init();
		applet.start();
		String port = new File(dir.toFile(), "lp0").getPath();
		assertTrue(applet.print("LINE 1\n", port));
		assertTrue(applet.print("LINE 2\n", port));
		assertEquals("LINE 1\nLINE 2\n", Files.readString(Path.of(port)));
		// The query "?" is appended after both lines, and the answer 'L' matches the file's first
		// character.
		assertEquals('L', applet.queryPrinter("?", port));
		assertEquals("LINE 1\nLINE 2\n?", Files.readString(Path.of(port)));
	}

	@Test
	void checksThePortWhenThePageGivesNoParameters(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display (Xvfb in CI)");
		HTMLTextPrinterApplet applet = new HTMLTextPrinterApplet();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> null));
		applet.start();
		// a file is no port: the printing fails and its message dialog is closed
		Timer close = new Timer(100, e -> { for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose(); });
		close.start();
		File port = new File(dir.toFile(), "notes.txt");
		assertFalse(applet.print("LINE 1\n", port.getPath()));
		close.stop();
		// The file is never created, so the refusal comes before anything is written.
		assertFalse(port.exists());
	}
}
