/*
 * Tests X509Cert against a local SEFAZ service started once per class on a free port. One test
 * signs an XML element with the A1 certificate and posts it as SOAP 1.2 over HTTPS with that
 * certificate. The other sends a header and body through callService. The service replies with the
 * client it saw and its verdict on the signature.
 */
package net.alrito.api.certs;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.alrito.api.Certs;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SefazService;

/** SOAP over HTTPS with the client certificate, to the SEFAZ stand-in. */
class X509CertPostTest {

	private static SefazService sefaz;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets a free port be chosen; the URL is built from the port actually used.
		sefaz = Certs.sefaz(0);
		url = "https://localhost:" + sefaz.getPort() + "/ws/Consulta";
	}

	@AfterAll
	static void stop() {
		sefaz.stop();
	}

	@Test
	void postsSignedXmlAfterSigningWithTheTrustStore() throws Exception {
		X509Cert cert = Certs.a1();
		// The element named "dados", with Id C1, is signed; its non-ASCII name checks that UTF-8
		// text survives the trip.
		String signed = cert.signXML("<consulta><dados Id=\"C1\"><xNome>João</xNome></dados></consulta>", "UTF-8", "dados");
		String answer = cert.postXML12(url, "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body>" + signed + "</soap12:Body></soap12:Envelope>", "UTF-8", null);
		// The certificate's subject appearing as the client shows the certificate was presented
		// during the TLS handshake.
		assertTrue(answer.contains("cliente=\"CN=Fulano de Tal:12345678901,"), answer);
		assertTrue(answer.contains("assinatura=\"valida\""), answer);
		assertTrue(answer.contains("<xNome>João</xNome>"), answer);
		// Posting must not leave the unsafe-renegotiation system property set to "true" for the
		// rest of the JVM.
		assertNotEquals("true", System.getProperty("sun.security.ssl.allowUnsafeRenegotiation"));
	}

	@Test
	void callServiceSendsHeaderAndBody() throws Exception {
		String answer = Certs.a1().callService(url, "<cabec>1.00</cabec>", "<pedido>Açaí</pedido>", "UTF-8", "1.1", "consultar");
		assertTrue(answer.contains("<cabec>1.00</cabec><pedido>Açaí</pedido>"), answer);
		// callService does not sign, so the service reports the signature as absent.
		assertTrue(answer.contains("assinatura=\"ausente\""), answer);
	}
}
