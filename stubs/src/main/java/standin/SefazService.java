// Stand-in for the SEFAZ web services (the SOAP services of the Brazilian state tax authorities),
// which can't be reached from here: a small HTTPS SOAP server on localhost that requires a client
// certificate trusted by the key store it is given. It answers every request from what it
// receives, in the request's own envelope (SOAP 1.1 or 1.2): the body holds an element "retorno"
// with the client certificate's subject (attribute cliente), the check of every XML signature in
// the request (attribute assinatura: valida, invalida or ausente) and copies of the request's header
// and body elements.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class SefazService {

	private final HttpsServer server;

	/** Port 0 takes a free one (getPort). */
	public SefazService(int port, KeyStore identity, char[] password, KeyStore trustedClients) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(identity, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trustedClients);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		// Every path reaches the same handler, unlike SEFAZ, where each service has its own
		// address and answers with its own result message.
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		int status = 200;
		try {
			reply = answer(exchange.getRequestBody(), ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName());
		} catch (Exception e) {
			// Any failure, a request that is not XML included, is answered with HTTP 500 and the
			// exception's text as a bare body, unlike a SOAP service, which reports a fault as a
			// SOAP Fault envelope.
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static byte[] answer(InputStream request, String client) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document in = builder.parse(request);
		String ns = in.getDocumentElement().getNamespaceURI();
		String prefix = in.getDocumentElement().getPrefix() == null ? "" : in.getDocumentElement().getPrefix() + ":";

		Document out = builder.newDocument();
		Element envelope = (Element) out.appendChild(out.createElementNS(ns, prefix + "Envelope"));
		Element retorno = (Element) envelope.appendChild(out.createElementNS(ns, prefix + "Body"))
				.appendChild(out.createElement("retorno"));
		retorno.setAttribute("cliente", client);
		List<Document> messages = new ArrayList<>();
		for (String part : new String[] { "Header", "Body" }) {
			NodeList parts = in.getElementsByTagNameNS(ns, part);
			for (Node n = parts.getLength() == 0 ? null : parts.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					retorno.appendChild(out.importNode(n, true));
					// each body element is checked on its own, out of the envelope's namespaces
					Document message = builder.newDocument();
					message.appendChild(message.importNode(n, true));
					messages.add(message);
				}
			}
		}
		retorno.setAttribute("assinatura", checkSignatures(messages));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(out), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	private static String checkSignatures(List<Document> messages) throws Exception {
		String result = "ausente";
		for (Document message : messages) {
			NodeList elements = message.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				for (String id : new String[] { "Id", "id" }) {
					if (element.hasAttribute(id)) {
						element.setIdAttribute(id, true);
					}
				}
			}
			NodeList signatures = message.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			for (int i = 0; i < signatures.getLength(); i++) {
				DOMValidateContext context = new DOMValidateContext(KEY_OF_SIGNER, signatures.item(i));
				// the services take RSA-SHA1 signatures, which the JDK's secure validation refuses
				context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
				if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
					return "invalida";
				}
				result = "valida";
			}
		}
		return result;
	}

	/** The public key of the certificate that the signature carries. */
	private static final KeySelector KEY_OF_SIGNER = new KeySelector() {
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			for (Object data : keyInfo.getContent()) {
				if (data instanceof X509Data) {
					for (Object certificate : ((X509Data) data).getContent()) {
						if (certificate instanceof X509Certificate) {
							return ((X509Certificate) certificate)::getPublicKey;
						}
					}
				}
			}
			throw new KeySelectorException("no certificate in the signature");
		}
	};
}
