/*
 * Serves the schemas that an XSD imports or includes from class path resources, acting as the
 * LSResourceResolver while schemas are loaded.
 */
package net.alrito.api.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolve os esquemas importados ou incluídos por um XSD a partir do class path, na pasta
 * <tt>schemaPath</tt> (terminada por separador), pelo class loader da classe informada.
 */
public class JarResourceResolver implements LSResourceResolver {

	private final String schemaPath;
	private final Class<?> resourceClass;

	public JarResourceResolver(String schemaPath, Class<?> resourceClass) {
		this.schemaPath = schemaPath;
		this.resourceClass = resourceClass;
	}

	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		// schemaPath and systemId are joined with no separator. A null systemId or a missing
		// resource returns null, which leaves the parser to resolve the reference itself.
		URL url = systemId == null ? null : resourceClass.getClassLoader().getResource(schemaPath + systemId);
		if (url == null) {
			return null;
		}
		try {
			LSInput input = ((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.getDOMImplementation()).createLSInput();
			// The opened stream is handed to the parser to read and is not closed here.
			input.setByteStream(url.openStream());
			// baseURI is never used, so references inside a resolved schema are also looked up
			// under schemaPath.
			input.setSystemId(url.toString());
			input.setPublicId(publicId);
			return input;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
