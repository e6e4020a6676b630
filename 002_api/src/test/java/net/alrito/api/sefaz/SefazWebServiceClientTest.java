/*
 * Tests SefazWebServiceClient through StatusClient, which supplies the schema path, header, body,
 * encoding and JAXB context. One test looks up an endpoint, starts SefazService on its port and
 * posts a signed message. The others cover flattening answers into maps and JSON, unknown
 * endpoints, and schema validation that runs only once enabled.
 */
package net.alrito.api.sefaz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import net.alrito.api.AlriToException;
import net.alrito.api.Certs;
import net.alrito.api.certs.X509Cert;
import net.alrito.api.utils.JAXBUtils;

import org.junit.jupiter.api.Test;

import standin.SefazService;

/** The SEFAZ client base, against the stand-in that sefaz-endpoints.xml names. */
class SefazWebServiceClientTest {

	static class StatusClient extends SefazWebServiceClient {

		StatusClient(X509Cert cert) throws AlriToException {
			super(cert);
		}

		protected String getSchemaPath() {
			return "schemas/";
		}

		protected String getHeader(String cUf, String versao, String ns) {
			return "<cabecalho xmlns=\"" + ns + "\"><cUF>" + cUf + "</cUF><versaoDados>" + versao + "</versaoDados></cabecalho>";
		}

		protected String getBody(String message, String ns) {
			return "<dadosMsg xmlns=\"" + ns + "\">" + message + "</dadosMsg>";
		}

		protected String getEncoding() {
			return "UTF-8";
		}

		protected String getJAXBContextPath() {
			return "net.alrito.api.sefaz";
		}
	}

	@Test
	void postsASignedMessageToTheEndpointOfTheUf() throws Exception {
		StatusClient client = new StatusClient(Certs.a1());
		// The lower-case "sp" is found, and the service is then started on the port that this
		// endpoint names.
		URL endpoint = new URL(client.getEndpoint("sp", 2, "NfeStatusServico"));
		assertEquals("localhost", endpoint.getHost());
		SefazService sefaz = Certs.sefaz(endpoint.getPort());
		try {
			String message = client.signXML("<consStatServ xmlns=\"http://example.org/nfe\"><dados Id=\"S1\"><xServ>STATUS</xServ>"
					+ "</dados></consStatServ>", "dados");
			// 35 goes into the header as cUF, as the response shows. result holds the unmarshalled
			// Retorno, and response holds the raw text.
			SefazWebServiceClient.PostEnvelopeResult<Retorno> result = client.postEnvelope(35, endpoint.toString(), "4.00",
					"http://example.org/ws", message, "retorno", Retorno.class);
			assertEquals("valida", result.result.getAssinatura());
			assertTrue(result.response.contains("<cUF>35</cUF>"), result.response);
			client.enableValidation(true);
			client.validate("retorno.xsd", result.response);

			Map<String, String> map = new TreeMap<String, String>();
			// Properties get the "ret." prefix and capitalized names. The null dhRecbto yields no
			// entry, and the TreeMap sorts the JSON keys.
			SefazWebServiceClient.toMap(map, result.result, "ret");
			assertEquals("{\"ret.Assinatura\":\"valida\",\"ret.Cliente\":\"" + result.result.getCliente() + "\"}",
					SefazWebServiceClient.toJson(map));
			assertTrue(client.getCertInfo().contains("\"Province\":\"SP\""));
		} finally {
			sefaz.stop();
		}
	}

	@Test
	void mapsTheDatesThatJaxbReads() throws Exception {
		Retorno retorno = new JAXBUtils("net.alrito.api.sefaz").unmarshal("<retorno dhRecbto=\"2026-12-15T10:30:00-03:00\"/>",
				Retorno.class).getValue();
		Map<String, String> map = new TreeMap<String, String>();
		SefazWebServiceClient.toMap(map, retorno, null);
		// A null prefix gives bare names, and the calendar keeps its offset.
		assertEquals("2026-12-15T10:30:00-03:00", map.get("DhRecbto"));
	}

	@Test
	void refusesUnknownEndpointsAndInvalidData() throws Exception {
		StatusClient client = new StatusClient(Certs.a1());
		// RJ has no entry in the endpoint list, so the lookup throws.
		assertThrows(AlriToException.class, () -> client.getEndpoint("RJ", 2, "NfeStatusServico"));
		String invalid = "<retorno assinatura=\"talvez\"/>";
		// Before enableValidation, validate does not reject this value.
		client.validate("retorno.xsd", invalid);
		client.enableValidation(true);
		AlriToException e = assertThrows(AlriToException.class, () -> client.validate("retorno.xsd", invalid));
		assertTrue(e.getMessage().startsWith("Dados inválidos") && e.getMessage().contains("talvez"), e.getMessage());
	}

	@Test
	void validatesTheCharactersOfADocumentInTheEncodingItDeclares() throws Exception {
		StatusClient client = new StatusClient(Certs.a1());
		client.enableValidation(true);
		// The document declares ISO-8859-1 but is passed as a string, and its ã must pass the
		// schema unchanged.
		client.validate("retorno.xsd", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><retorno assinatura=\"não conferida\"/>");
	}
}
