/*
 * Loads a private key and its X.509 certificate from a keystore that a subclass supplies, then
 * uses them to read subject details, sign text and XML with RSA-SHA1, and post SOAP envelopes over
 * TLS with the certificate as client key. initSecurity builds the keystore through createKeyStore,
 * takes the first key-entry alias, loads key, certificate and chain, and builds an SSLContext;
 * finalizeSecurity clears that state again. Signing, posting and getCPFCNPJ run under the shared
 * static syncObject lock, load key material when privateKey (or, for posting, the socket factory)
 * is null, and release it afterwards when standalone is set. Validity dates and subject fields are
 * cached by loadCertInfos until unloadCertInfos clears the dates.
 */
package net.alrito.api.certs;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.alrito.api.AlriToException;
import net.sf.practicalxml.DomUtil;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.x509.X500Name;

/**
 * Subclasses provide the keystore through createKeyStore and fill certificatePassword and the
 * trust store fields; everything else is built lazily from those.
 */
public abstract class X509Cert {

	/**
	 * SOAP 1.1 envelope template whose ##HEADER## and ##BODY## markers callService replaces
	 * literally; the same namespace is sent whatever SOAP version the caller asks for.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
			+ "<soap:Header>##HEADER##</soap:Header><soap:Body>##BODY##</soap:Body></soap:Envelope>";

	/**
	 * Static, so one lock covers every instance: only one object at a time can load keys, sign or
	 * post, even though the key state itself lives in instance fields.
	 */
	protected static Object syncObject = new Object();

	/**
	 * Set by initSecurity from the private key entry and nulled by finalizeSecurity; loadCertInfos
	 * treats null as "not loaded yet".
	 */
	protected X509Certificate certificate;
	protected PrivateKey privateKey;
	/**
	 * Non-null only after initSecurity(true), which is why postXML re-initializes when it is null.
	 */
	protected SSLSocketFactory sslSocketFactory;
	protected KeyStore keyStore;
	protected KeyManagerFactory keyManagerFactory;
	protected String certificatePassword;
	/**
	 * Either a URL containing "://" or a plain path that initSecurity turns into a file URL.
	 */
	protected String trustStoreFileName;
	protected String trustStorePassword;
	/**
	 * startDate doubles as the cache flag: while it is null, loadCertInfos re-reads every field
	 * from the certificate.
	 */
	private Date expirationDate = null;
	private Date startDate = null;
	/**
	 * When true, each operation calls finalizeSecurity in its finally block, so the next call
	 * reads the keystore again.
	 */
	private boolean standalone;
	private String commonName;
	private String locality;
	private String province;
	private String country;
	private String organization;
	/**
	 * Key usage bits as returned by getKeyUsage; index 0 is digitalSignature, and the array is
	 * null when the certificate has no key usage extension.
	 */
	private boolean[] keyUsages;
	private List<String> extendedKeyUsages;

	/**
	 * Reads the stream line by line with the platform default charset, so every line, the last
	 * included, ends with "\n" whatever terminator it had; an empty stream gives "".
	 */
	private static String getString(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Hex text of the 20-byte SHA-1 digest, so the result is always 40 characters long.
	 */
	public static String calcSHA1(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(data);
		return HexBin.encode(digest);
	}

	public String getOrganization() throws Exception {
		loadCertInfos();
		return organization;
	}

	/**
	 * False when the certificate has no key usage extension, otherwise the digitalSignature bit.
	 */
	public boolean canSignDocs() throws Exception {
		loadCertInfos();
		return keyUsages != null && keyUsages[0];
	}

	/**
	 * Looks for the clientAuth extended key usage OID; a certificate without that extension gives
	 * false.
	 */
	public boolean canClientAuthenticate() throws Exception {
		loadCertInfos();
		return extendedKeyUsages != null && extendedKeyUsages.contains("1.3.6.1.5.5.7.3.2");
	}

	public Date getExpirationDate() throws Exception {
		loadCertInfos();
		return expirationDate;
	}

	public Date getStartDate() throws Exception {
		loadCertInfos();
		return startDate;
	}

	public String getCommonName() throws Exception {
		loadCertInfos();
		return commonName;
	}

	public String getLocality() throws Exception {
		loadCertInfos();
		return locality;
	}

	public String getProvince() throws Exception {
		loadCertInfos();
		return province;
	}

	public String getCountry() throws Exception {
		loadCertInfos();
		return country;
	}

	/**
	 * Clearing startDate alone is enough for the next getter to reload everything from the
	 * certificate.
	 */
	protected void unloadCertInfos() {
		expirationDate = null;
		startDate = null;
	}

	/**
	 * Parses the DER-encoded subject with X500Name and wraps a parse IOException in
	 * AlriToException.
	 */
	public static String getCN(X509Certificate certificate) throws AlriToException {
		try {
			return new X500Name(certificate.getSubjectX500Principal().getEncoded()).getCommonName();
		} catch (IOException e) {
			throw new AlriToException(e);
		}
	}

	/**
	 * Checks the cache flag before taking the lock, then reads dates, key usages and subject
	 * fields; the local standalone records whether this call loaded the key itself, so only then
	 * is it released in finally.
	 */
	protected void loadCertInfos() throws Exception {
		if (startDate == null) {
			boolean standalone = false;
			synchronized (syncObject) {
				if (certificate == null) {
					standalone = true;
					// initSecurity ends by calling loadCertInfos again; the reentrant lock lets
					// that inner call fill the fields, and since certificate is then set it does
					// not finalize.
					initSecurity(false);
				}
				try {
					expirationDate = certificate.getNotAfter();
					startDate = certificate.getNotBefore();
					keyUsages = certificate.getKeyUsage();
					extendedKeyUsages = certificate.getExtendedKeyUsage();
					String subjectDN = certificate.getSubjectDN().getName();
					// The whole DN must start with "CN=" and contain no ",OU=" anywhere:
					// "CN=X,O=Y,C=BR" is split into its RDNs, while "CN=X,OU=Y" or a DN starting
					// with "O=" falls through and is stored whole as commonName.
					if (subjectDN.matches("^CN=(((?!,OU=).)+)")) {
						LdapName ldapName = new LdapName(subjectDN);
						List<Rdn> rdns = ldapName.getRdns();
						// getRdns lists the RDNs right to left, so when a type appears twice the
						// leftmost value is assigned last and wins; each value is cast to String,
						// so a non-string value throws ClassCastException.
						for (int i = 0; i < rdns.size(); i++) {
							String valueType = rdns.get(i).getType();
							if (valueType.equals("CN"))
								commonName = (String) rdns.get(i).getValue();
							if (valueType.equals("L"))
								locality = (String) rdns.get(i).getValue();
							if (valueType.equals("ST"))
								province = (String) rdns.get(i).getValue();
							if (valueType.equals("C"))
								country = (String) rdns.get(i).getValue();
							if (valueType.equals("O"))
								organization = (String) rdns.get(i).getValue();

						}
					} else
						commonName = subjectDN;
				} finally {
					if (standalone) {
						finalizeSecurity();
					}
				}
			}
		}
	}

	/**
	 * Called on every initSecurity, so it must return a freshly loaded keystore each time.
	 */
	protected abstract KeyStore createKeyStore() throws Exception;

	/**
	 * openTrustStore chooses between the configured JKS trust store and the platform defaults, and
	 * only a true call keeps the resulting socket factory.
	 */
	private void initSecurity(boolean openTrustStore) throws Exception {
		keyStore = createKeyStore();
		KeyStore trustStore = null;
		String alias = getCertificateAlias();
		KeyStore.PrivateKeyEntry pkEntry;
		if (alias == null) {
			privateKey = null;
			pkEntry = null;
		} else {
			// The alias must name a private key entry, otherwise the cast fails; the certificate
			// password also unlocks the entry.
			pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
					new KeyStore.PasswordProtection(getCertificatePassword().toCharArray()));
			privateKey = pkEntry.getPrivateKey();
		}
		Certificate[] certificateChain = null;
		if (pkEntry != null) {
			certificate = (X509Certificate) pkEntry.getCertificate();
			certificateChain = keyStore.getCertificateChain(alias);
		}
		TrustManager[] trustManagers;
		if ((openTrustStore) && (trustStoreFileName != null) && (trustStoreFileName.length() > 0)) {
			InputStream trustStoreStream = new URL(
					trustStoreFileName.indexOf("://") == -1 ? "file:///" + trustStoreFileName : trustStoreFileName)
							.openStream();
			trustStore = KeyStore.getInstance("JKS");
			// A null password still loads the JKS file, but its integrity is not checked.
			trustStore.load(trustStoreStream, trustStorePassword == null ? null : trustStorePassword.toCharArray());
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		} else {
			// without a trust store, the platform's default trust store is used
			TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			defaultTrustManagerFactory.init((KeyStore) null);
			trustManagers = defaultTrustManagerFactory.getTrustManagers();

		}
		// The single key manager is built from the loaded key, certificate and chain, so the TLS
		// handshake presents this certificate.
		KeyManager keyManager = new KeyManager(trustStore, certificate, alias, privateKey, certificateChain);
		X509KeyManager[] keyManagers = { keyManager };

		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the platform default source.
		context.init(keyManagers, trustManagers, null);
		// only a call that opened the trust store keeps the factory, so postXML builds its own after a signing call
		sslSocketFactory = openTrustStore ? context.getSocketFactory() : null;

		// Fills the cached subject fields while the certificate is still loaded.
		if (certificate != null)
			loadCertInfos();
	}

	/**
	 * Leaves the cached dates and subject fields and the trust store settings untouched; only key
	 * material and factories are dropped.
	 */
	protected void finalizeSecurity() {
		certificate = null;
		privateKey = null;
		sslSocketFactory = null;
		keyStore = null;
		keyManagerFactory = null;
	}

	/**
	 * Signs the default-charset bytes of plainText with SHA1withRSA, loading the key without a
	 * trust store when none is held.
	 */
	public byte[] signText(String plainText) throws Exception {
		synchronized (syncObject) {
			byte[] bs;
			if (privateKey == null)
				initSecurity(false);
			try {
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(privateKey);
				signer.update(plainText.getBytes());
				bs = signer.sign();
			}

			finally

			{
				if (standalone) {
					finalizeSecurity();
				}
			}
			return bs;
		}
	}

	/**
	 * Returns the signature as one line of standard Base64; a 2048-bit RSA key gives 256 bytes and
	 * so 344 characters.
	 */
	public String signTextBase64(String plainText) throws Exception {
		byte[] signature = signText(plainText);
		String out = Base64.getEncoder().encodeToString(signature);
		out = out.replaceAll("\n", "").replaceAll("\r", "");
		return out;
	}

	/**
	 * Each element named tag gets its own enveloped XML signature, appended as the last child of
	 * that element's parent; KeyInfo carries only the end-entity certificate, not the chain.
	 */
	public void signDocument(Document document, String tag, boolean includeSignatureID) throws Exception {
		synchronized (syncObject) {
			if (privateKey == null) {
				initSecurity(false);
			}
			try {
				// Whitespace-only text nodes are removed first so they are not part of the
				// canonicalized content that is digested.
				DomUtil.removeEmptyTextRecursive(document);
				XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
				KeyInfoFactory kif = fac.getKeyInfoFactory();

				List<Transform> transformList = new ArrayList<Transform>();
				TransformParameterSpec tps = null;

				// The enveloped transform keeps the Signature element out of its own digest, and
				// C14N then fixes the byte form that is hashed.
				Transform envelopedTransform = fac
						.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", tps);
				Transform c14NTransform = fac.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", tps);

				transformList.add(envelopedTransform);
				transformList.add(c14NTransform);

				List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
				x509Content.add(certificate);
				X509Data xd = kif.newX509Data(x509Content);
				KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

				NodeList elements = document.getElementsByTagName(tag);

				for (int i = 0; i < elements.getLength(); i++) {
					Element el = (Element) elements.item(i);

					// se houver um atributo Id, a referência aponta para "#<ID>";
					// senão a referência é o documento inteiro

					String idAttName = (el.hasAttribute("Id") ? "Id" : "id");
					// getAttribute gives "" when the attribute is absent, which selects the
					// whole-document reference below.
					String id = el.getAttribute(idAttName);
					
					if (!id.equals("")) {						
						// registra o atributo como ID para que a referência seja resolvida
						try {
							// Any exception while registering the ID is swallowed and signing
							// continues.
							el.setIdAttribute(idAttName, true);
						} catch (Exception e) {}
					}

					Reference ref = fac.newReference(id.equals("") ? "" : "#" + id,
							fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), transformList, null,
							null);

					SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
							"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec) null), fac
									.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),
							Collections.singletonList(ref));

					// With includeSignatureID, tag "Doc" and id "A1" give the Signature Id
					// "ass_Doc_A1"; with no id it ends in "_".
					XMLSignature signature = fac.newXMLSignature(si, ki, null,
							includeSignatureID ? "ass_" + tag + "_" + id : null, null);

					DOMSignContext dsc = new DOMSignContext(privateKey,el.getParentNode());
					signature.sign(dsc);
				}
			} finally {
				if (standalone) {
					finalizeSecurity();
				}
			}
		}
	}

	/**
	 * Signs with a signature Id attribute by default.
	 */
	public String signXML(String xml, String encoding, String tag) throws Exception {
		return signXML(xml, encoding, tag, true);
	}

	public String signXML(String xml, String encoding, String tag, boolean includeSignatureID) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing is needed for the DOM signature API; external entities and
		// external DTD loading are switched off.
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(encoding))));

		signDocument(doc, tag, includeSignatureID);

		DOMSource domSource = new DOMSource(doc);
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(writer);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		// The signed result is re-serialized in the given encoding without an XML declaration and
		// decoded back to a String with the same encoding.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		transformer.transform(domSource, result);

		return writer.toString(encoding);
	}

	/**
	 * Returns the subject text between the first ':' and the first ',', e.g.
	 * "CN=X:12345678901,OU=Y" gives "12345678901"; without ':' it returns "", and the first ','
	 * must come after the first ':' or substring throws.
	 */
	public String getCPFCNPJ() throws AlriToException {
		synchronized (syncObject) {
			if (privateKey == null) {
				try {
					initSecurity(false);
				} catch (Exception e) {
					throw new AlriToException(e);
				}
			}
			try {
				String distinguishedName = certificate.getSubjectX500Principal().getName();
				if (distinguishedName.indexOf(":") == -1)
					return "";
				else
					return distinguishedName.substring(distinguishedName.indexOf(":") + 1,
							distinguishedName.indexOf(","));
			} finally {
				if (standalone) {
					finalizeSecurity();
				}
			}
		}
	}

	/**
	 * SOAP 1.2 post of an envelope as given, with no data to sign; any failure is wrapped in
	 * AlriToException.
	 */
	public String postXML12(String target, String envelope, String encoding, String resultNodeName)
			throws AlriToException {
		try {
			return postXML(target, envelope, null, encoding, resultNodeName, "1.2", null);
		} catch (Exception e) {
			throw new AlriToException(e);
		}
	}

	/**
	 * Signing calls leave sslSocketFactory null, so a missing factory forces a reload with the
	 * trust store before posting.
	 */
	protected String postXML(String target, String envelope, String data, String encoding, String resultNodeName,
			String soapVersion, String soapAction) throws Exception {
		synchronized (syncObject) {
			if (privateKey == null || sslSocketFactory == null) {
				initSecurity(true);
			}
			try {
				// Sets the JVM-wide property on every call, before any connection is opened.
				System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");

				URL url = new URL(target);
				String signedXML;
				if (data == null) {
					signedXML = envelope;
				} else {
					// When data is given, it is signed with tag null and put in place of
					// "##DADOS##" in the envelope.
					signedXML = envelope.replaceAll("##DADOS##", signXML(data, encoding, null));
				}

				// The body is always sent as UTF-8 and Content-Length is that byte count, whatever
				// encoding was passed.
				byte[] bytes = signedXML.getBytes("UTF-8");
				HttpURLConnection connection;
				connection = (HttpURLConnection) url.openConnection();

				if (connection instanceof HttpsURLConnection) {
					if (sslSocketFactory != null) {
						((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
					}
				}
				// Only the exact string "1.1" selects text/xml with a SOAPAction header; any other
				// value, e.g. "1.2", sends application/soap+xml with an empty action parameter.
				if (soapVersion.equals("1.1")) {
					connection.setRequestProperty("Content-Type", "text/xml");
					connection.setRequestProperty("SOAPAction", soapAction);
					connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
				} else {
					connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
					connection.setRequestProperty("Content-type", "application/soap+xml; charset=utf-8;action=\"\"");
				}

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
				writer.write(bytes, 0, bytes.length);
				writer.flush();
				writer.close();

				// These status checks sit outside the inner try, so 404 and 410 reach the caller
				// as FileNotFoundException and other codes of 400 or more as IOException.
				if (connection.getResponseCode() >= 400) {
					if (connection.getResponseCode() == 404 || connection.getResponseCode() == 410) {
						throw new FileNotFoundException(url.toString());
					}
					throw new IOException("Server returned HTTP response code: " + connection.getResponseCode()
							+ " for URL: " + url);
				}

				try {
					// This factory is not namespace-aware, so tag lookups below match qualified
					// names such as "soap:Body" literally and xmlns declarations are plain
					// attributes.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(connection.getInputStream());
					Node resultNode = null;
					if (resultNodeName == null) {

						String nsPrefix = "";
						String tagName = doc.getDocumentElement().getTagName();
						// With root "soap:Envelope" the prefix becomes "soap:" and the lookup is
						// "soap:Body"; an unprefixed root looks up plain "Body".
						if (tagName.indexOf(":") > 0) {
							nsPrefix = tagName.substring(0, tagName.indexOf(":") + 1);
						}
						NodeList nodes = doc.getElementsByTagName(nsPrefix + "Body");
						if (nodes.getLength() > 0) {
							NodeList childs = nodes.item(0).getChildNodes();
							for (int i = 0; i < childs.getLength(); i++) {
								// If Body has no element child, resultNode ends at its last child
								// node, or null when Body is empty.
								resultNode = childs.item(i);
								if (resultNode instanceof Element) {
									// carregar atributos (namespaces) do elemento raiz para o primeiro filho
									NamedNodeMap atts = doc.getDocumentElement().getAttributes();
									Element resultElement = (Element) resultNode;
									for (int j = 0; j < atts.getLength(); j++) {
										String attName = atts.item(j).getNodeName();
										if (!resultElement.hasAttribute(attName)) {
											String attValue = atts.item(j).getNodeValue();
											resultElement.setAttribute(attName, attValue);
										}
									}
									break;
								}
							}
						} else {
							// Without a Body element the whole response root is returned.
							resultNode = doc.getDocumentElement();
						}
					} else {
						// With a result name, the first element in document order carrying that
						// qualified name is returned.
						NodeList nodes = doc.getElementsByTagName(resultNodeName);
						if (nodes.getLength() > 0) {
							resultNode = nodes.item(0);
						}
					}
					if (resultNode != null) {
						Source source = new DOMSource(resultNode);
						StringWriter stringWriter = new StringWriter();
						Result result = new StreamResult(stringWriter);
						TransformerFactory transformerFactory = TransformerFactory.newInstance();
						Transformer transformer = transformerFactory.newTransformer();
						transformer.transform(source, result);
						return stringWriter.getBuffer().toString();
					} else {
						// Returns a message text instead of throwing when the named node is
						// absent.
						return resultNodeName + "not found in response!";
					}
				} catch (Exception e) {
					InputStream eStream = connection.getErrorStream();
					if (eStream == null) {
						return e.getMessage();
					} else {
						return getString(connection.getErrorStream());
					}
				}

			} finally {
				if (standalone)
					finalizeSecurity();
			}

		}
	}

	/**
	 * Fills the template with header and body, prints the envelope to standard output, and posts
	 * it unsigned, returning the first element inside the response Body.
	 */
	public String callService(String endPoint, String header, String body, String encoding, String SOAPVersion,
			String SOAPAction) throws Exception {
		System.out.println("-----");
		System.out.println("Envelope-> " + ENVELOPE.replace("##HEADER##", header).replace("##BODY##", body));
		return postXML(endPoint, ENVELOPE.replace("##HEADER##", header).replace("##BODY##", body), null, encoding, null,
				SOAPVersion, SOAPAction);
	}

	/**
	 * Both bounds are inclusive: a time equal to notBefore or notAfter counts as valid.
	 */
	public Boolean isValid() throws Exception {
		loadCertInfos();
		Date now = new Date();
		return !now.before(startDate) && !now.after(expirationDate);
	}

	/**
	 * Reloads the keystore on every call and, not opening the trust store, leaves sslSocketFactory
	 * null.
	 */
	public String getSubject() throws Exception {
		initSecurity(false);
		try {
			return certificate.getSubjectDN().getName();
		} finally {
			if (standalone) {
				finalizeSecurity();
			}
		}
	}

	/**
	 * True makes each later operation drop key material when it finishes.
	 */
	public void setStandalone(boolean value) {
		standalone = value;
	}

	/**
	 * Does nothing in this class; being protected, a subclass can override it.
	 */
	protected void log(String txt) {

	}

	public String getSoapHeader() {
		return null;
	}

	/**
	 * Takes the first alias, in keystore enumeration order, that holds a key entry, and throws
	 * when the keystore has none; keyStore must already be set by initSecurity.
	 */
	protected String getCertificateAlias() throws AlriToException {
		try {
			Enumeration<String> aliasesEnum = keyStore.aliases();
			String alias;
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (keyStore.isKeyEntry(alias))
					return alias;
			}
		} catch (KeyStoreException e) {
			throw new AlriToException(e);
		}
		throw new AlriToException("Não há certificados com chave privada associada na keystore");
	}

	/**
	 * Overridable source of the password used to open the private key entry.
	 */
	protected String getCertificatePassword() {
		return certificatePassword;
	}
}
