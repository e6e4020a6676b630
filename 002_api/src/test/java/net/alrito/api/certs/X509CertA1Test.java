/*
 * Reads subject fields, validity dates and key usages from certificates loaded from the stores
 * that Certs makes.
 */
package net.alrito.api.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.alrito.api.Certs;

import org.junit.jupiter.api.Test;

/** A certificate from a PKCS#12 file and its facts. */
class X509CertA1Test {

	@Test
	void readsTheFactsOfTheCertificate() throws Exception {
		assertTrue(Certs.a1().isValid(), "asked first, on a new certificate");
		X509Cert cert = Certs.a1();
		// The whole common name is returned here, while getCPFCNPJ keeps only the digits after the
		// colon.
		assertEquals("Fulano de Tal:12345678901", cert.getCommonName());
		assertEquals("Campinas", cert.getLocality());
		assertEquals("SP", cert.getProvince());
		assertEquals("BR", cert.getCountry());
		assertEquals("Empresa Exemplo", cert.getOrganization());
		assertEquals("12345678901", cert.getCPFCNPJ());
		assertTrue(cert.getStartDate().before(cert.getExpirationDate()));
		// The client store names digitalSignature and clientAuth, which these two checks report.
		assertTrue(cert.canSignDocs());
		assertTrue(cert.canClientAuthenticate());
		assertTrue(cert.isValid());
	}

	@Test
	void answersNoForTheUsagesThatTheCertificateDoesNotName() throws Exception {
		// The plain store has no key usage extensions, so both usage checks answer false.
		X509Cert cert = new X509CertA1(Certs.plain().getPath(), Certs.PASSWORD, Certs.server().getPath(), Certs.PASSWORD);
		assertFalse(cert.canSignDocs());
		assertFalse(cert.canClientAuthenticate());
	}
}
