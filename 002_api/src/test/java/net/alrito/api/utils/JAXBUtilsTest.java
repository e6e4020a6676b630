/*
 * Tests of JAXBUtils. One marshals a Retorno holding accented text in ISO-8859-1 and reads it
 * back; the other validates a document against an inline schema.
 */
package net.alrito.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.alrito.api.AlriToException;
import net.alrito.api.sefaz.Retorno;

import org.junit.jupiter.api.Test;

/** JAXB and XSD helpers. */
class JAXBUtilsTest {

	@Test
	void marshalsAndUnmarshalsInTheGivenEncoding() throws Exception {
		JAXBUtils jaxb = new JAXBUtils("net.alrito.api.sefaz");
		Retorno retorno = new Retorno();
		retorno.setCliente("José Açaí");
		String xml = jaxb.marshalToString(retorno, "retorno", "http://example.org/ret", Retorno.class, "ISO-8859-1");
		// The text must begin at the root element, with no XML declaration before it, and must
		// carry no prefixed namespace declaration.
		assertTrue(xml.startsWith("<retorno") && !xml.contains("xmlns:"), xml);
		assertEquals("José Açaí", jaxb.unmarshal(xml, Retorno.class).getValue().getCliente());
	}

	@Test
	void reportsEveryInvalidValue() {
		String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"r\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"n\" type=\"xs:int\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";
		AlriToException e = assertThrows(AlriToException.class, () -> JAXBUtils.validate(new StreamSource(new StringReader(xsd)),
				new StreamSource(new StringReader("<r><n>x1</n><n>y2</n></r>"))));
		// Both bad values must appear in one message, so validation collects every error instead
		// of stopping at the first.
		assertTrue(e.getMessage().contains("x1") && e.getMessage().contains("y2"), e.getMessage());
	}
}
