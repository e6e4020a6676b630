/*
 * Checks signXML by validating its enveloped signature with the client certificate's public key.
 * It checks signTextBase64 by verifying its SHA1withRSA signature against the same certificate.
 */
package net.alrito.api.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import net.alrito.api.Certs;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Enveloped XML signature per tag, and signed text. */
class X509CertSignTest {

	@Test
	void signsTheTagAndKeepsTheText() throws Exception {
		String signed = Certs.a1().signXML("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><nota><infNota Id=\"N1\">"
				+ "<xProd>Açaí</xProd></infNota></nota>", "ISO-8859-1", "infNota");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The returned text is parsed as UTF-8 bytes, which keeps Açaí intact only if that text no
		// longer declares ISO-8859-1.
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Açaí", document.getElementsByTagName("xProd").item(0).getTextContent());
		Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// The signature Id is built from "ass_", the tag name, "_" and the element's Id.
		assertEquals("ass_infNota_N1", signature.getAttribute("Id"));
		((Element) document.getElementsByTagName("infNota").item(0)).setIdAttribute("Id", true);
		// Without a schema the parser does not treat Id as an ID, so the setIdAttribute call above
		// is what lets the reference to N1 resolve. The public key is given directly, so no key
		// selector takes part.
		DOMValidateContext context = new DOMValidateContext(certificate().getPublicKey(), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM", new XMLDSigRI()).unmarshalXMLSignature(context).validate(context));
	}

	@Test
	void signsText() throws Exception {
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate());
		// Plain ASCII text gives the same bytes in any default charset.
		verifier.update("texto".getBytes());
		assertTrue(verifier.verify(Base64.getDecoder().decode(Certs.a1().signTextBase64("texto"))));
	}

	private static X509Certificate certificate() throws Exception {
		return (X509Certificate) Certs.load(Certs.client()).getCertificate(Certs.CLIENT);
	}
}
