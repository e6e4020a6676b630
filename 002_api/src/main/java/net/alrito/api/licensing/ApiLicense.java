/*
 * Checks a licence file and lets component output through only when that licence holds. getLicense
 * reads the path from a system property and runs load, catching any failure into error, so it
 * never throws. load sets name only after the XML signature validates. renderComponent loads the
 * licence afresh on every call, copies the component file to the stream only when a name was set,
 * and otherwise throws with the stored error as its cause.
 */
package net.alrito.api.licensing;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import net.alrito.api.AlriToException;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Licença da biblioteca: um documento XML, indicado pela propriedade "net.alrito.api.license"
 * (license.xml na pasta de trabalho, se ausente), cujo elemento raiz traz o nome do licenciado no
 * atributo "name" e que é assinado com um certificado emitido a esse licenciado pela autoridade do
 * fornecedor (X509KeySelector). Sem licença válida o nome é nulo e renderComponent recusa.
 */
public class ApiLicense {

	/**
	 * Stays null unless load reaches its last line.
	 */
	private String name;
	private Exception error;

	public static ApiLicense getLicense() {
		ApiLicense license = new ApiLicense();
		try {
			license.load(new File(System.getProperty("net.alrito.api.license", "license.xml")));
		} catch (Exception e) {
			license.error = e;
		}
		return license;
	}

	private void load(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Any DOCTYPE makes parsing fail, so no DTD or external entity is read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(file);
		// Only the first Signature element in the document is checked.
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			throw new AlriToException("Licença sem assinatura.");
		}
		String licensee = document.getDocumentElement().getAttribute("name");
		// The key selector is given the licensee's name, so which key may verify the signature
		// depends on the name the document carries.
		DOMValidateContext context = new DOMValidateContext(new X509KeySelector(licensee), signatures.item(0));
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI()).unmarshalXMLSignature(context);
		if (!signature.validate(context)) {
			throw new AlriToException("Assinatura da licença inválida.");
		}
		name = licensee;
	}

	/** Nome do licenciado, ou null sem licença válida. */
	public String getName() {
		return name;
	}

	/** Escreve o componente "name" da pasta "folder" na saída, somente com licença válida. */
	public static void renderComponent(String name, String folder, OutputStream out) throws Exception {
		ApiLicense license = getLicense();
		if (license.name == null) {
			throw new AlriToException("Licença inválida.", license.error);
		}
		// The file's bytes go straight to out, which is left open.
		Files.copy(new File(folder, name).toPath(), out);
	}
}
