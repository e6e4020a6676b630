/*
 * Starts one embedded Jetty before a test class's tests and stops it after them. It also gives the
 * tests two helpers: a GET against the app's base URI and a reader for name=value lines in a page.
 * get works only after start, because base is set last.
 */
package wfr.web;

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

/**
 * The host of the container tests: Jetty serves src/main/webapp (web.xml, wfr.tld, index.jsp) and
 * the test pages of src/test/webapp on a free localhost port. The runtime keeps its settings in
 * static fields, so each test class runs in a JVM of its own (webapp/pom.xml). The test classes extend it.
 */
class Container {
	private static Server server;
	private static URI base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is known only after start,
		// which is why base is built from the connector afterwards.
		server = new Server(new InetSocketAddress("localhost", 0));
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext();
		app.setContextPath("/wfr");
		// The folders are resolved against the working directory and searched in this order, so a
		// file found in both is served from src/main/webapp.
		app.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
		// Parent-first loading gives the pages the same classes as the tests, so static state a
		// page sets, such as WFRConfig, is what the tests read.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wfr/");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static HttpResponse<String> get(String path) throws Exception {
		// A new client per call keeps no cookies, so every request starts without a session.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The value that the page writes after "name=" on one line. */
	static String line(String page, String name) {
		// Only the first name= counts: for "message= two/it's \n" the value runs from after the
		// equals sign to the newline and is trimmed to two/it's.
		int start = page.indexOf(name + "=") + name.length() + 1;
		return page.substring(start, page.indexOf('\n', start)).trim();
	}
}
