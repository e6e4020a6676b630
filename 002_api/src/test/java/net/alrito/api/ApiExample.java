/*
 * Runs the library's main flow end to end and prints the answer. It starts a SefazService on a
 * free port and loads a certificate from the client store, trusting the server's store. It then
 * puts an enveloped signature on the dados element and posts the result in a SOAP 1.2 envelope.
 */
package net.alrito.api;

import net.alrito.api.certs.X509Cert;
import net.alrito.api.certs.X509CertA1;

import standin.SefazService;

/**
 * The library's example (README): loads a certificate from a PKCS#12 file made for it, signs an
 * XML document, posts it in a SOAP request to the SEFAZ stand-in on this machine and prints the
 * answer.
 */
public class ApiExample {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back.
		SefazService sefaz = Certs.sefaz(0);
		try {
			X509Cert cert = new X509CertA1(Certs.client().getPath(), Certs.PASSWORD, Certs.server().getPath(), Certs.PASSWORD);
			System.out.println("Certificado: " + cert.getCommonName() + ", " + cert.getLocality() + "/" + cert.getProvince());
			String signed = cert.signXML("<consStatServ xmlns=\"http://example.org/nfe\"><dados Id=\"S1\">"
					+ "<xServ>STATUS</xServ><xObs>Situação do serviço</xObs></dados></consStatServ>", "UTF-8", "dados");
			String answer = cert.postXML12("https://localhost:" + sefaz.getPort() + "/ws/NfeStatusServico",
					"<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" + signed
							+ "</soap12:Body></soap12:Envelope>", "UTF-8", "retorno");
			System.out.println("Resposta: " + answer);
		} finally {
			// The service is stopped even when signing or posting fails.
			sefaz.stop();
		}
	}
}
