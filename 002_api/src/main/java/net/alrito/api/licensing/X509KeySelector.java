/*
 * Picks the key that verifies an XML digital signature from the X.509 certificates embedded in the
 * signature's KeyInfo. A certificate is accepted only if its subject names the expected developer
 * and its signature checks out against a built-in certificate. The XML signature framework calls
 * select with the KeyInfo, and select walks each X509Data and parses each certificate's subject
 * CN. It compares the name part with the developer string given at construction, then calls
 * validateCertificate, which parses the embedded PEM text and verifies the candidate against that
 * certificate's public key. Finally algEquals pairs the key algorithm with the signature method
 * URI, and the first certificate passing every check supplies the returned key.
 */
package net.alrito.api.licensing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * An instance holds only the developer string, so one selector serves every certificate checked
 * against that developer, and each certificate check parses the built-in certificate again.
 */
public class X509KeySelector extends KeySelector 
{

	/**
	 * PEM text stored as chars, with BEGIN and END marker lines around base64 lines split by '\n';
	 * it becomes a String only inside validateCertificate, and any change that breaks its encoding
	 * makes parsing throw, which select reports as "Error 45".
	 */
	private static final char caCertificateData[] = { 
			'-', '-', '-', '-', '-', 'B', 'E', 'G', 'I', 'N', ' ', 'C', 'E', 'R', 
			'T', 'I', 'F', 'I', 'C', 'A', 'T', 'E', '-', '-', '-', '-', '-', '\n', 
			'M', 'I', 'I', 'F', 'D', 'T', 'C', 'C', 'A', 'v', 'W', 'g', 'A', 'w', 
			'I', 'B', 'A', 'g', 'I', 'Q', 'T', 'h', 'S', '3', 'x', 't', 'G', 'u', 
			'b', 'o', '9', 'E', '4', 'G', 'f', '6', '8', 'F', 'U', 'n', '1', 'j', 
			'A', 'N', 'B', 'g', 'k', 'q', 'h', 'k', 'i', 'G', '9', 'w', '0', 'B', 
			'A', 'Q', '0', 'F', 'A', 'D', 'A', 'Z', '\n', 'M', 'R', 'c', 
			'w', 'F', 'Q', 'Y', 'D', 'V', 'Q', 'Q', 'D', 'E', 'w', '5', 'N', 'Q', 
			'U', 't', 'F', 'U', 'l', 'B', 'M', 'Q', 'U', '5', 'F', 'V', 'C', '1', 
			'D', 'Q', 'T', 'A', 'e', 'F', 'w', '0', 'x', 'M', 'T', 'A', '1', 'M', 
			'D', 'Y', 'w', 'M', 'j', 'E', '5', 'M', 'z', 'R', 'a', 'F', 'w', '0', 
			'z', 'N', 'j', 'A', '1', '\n', 'M', 'D', 'Y', 'w', 'M', 'j', 'I', 
			'5', 'M', 'z', 'J', 'a', 'M', 'B', 'k', 'x', 'F', 'z', 'A', 'V', 'B', 
			'g', 'N', 'V', 'B', 'A', 'M', 'T', 'D', 'k', '1', 'B', 'S', '0', 'V', 
			'S', 'U', 'E', 'x', 'B', 'T', 'k', 'V', 'U', 'L', 'U', 'N', 'B', 'M', 
			'I', 'I', 'C', 'I', 'j', 'A', 'N', 'B', 'g', 'k', 'q', 'h', 'k', 'i', 'G', 
			'\n', '9', 'w', '0', 'B', 'A', 'Q', 'E', 'F', 'A', 'A', 'O', 'C', 
			'A', 'g', '8', 'A', 'M', 'I', 'I', 'C', 'C', 'g', 'K', 'C', 'A', 'g', 
			'E', 'A', 'o', '2', '1', 'e', 'U', 'o', '+', 'R', 'V', 'Y', 'W', 'n', 
			'N', 'r', 'G', 'X', 'N', 'B', 'm', 'q', '2', '+', 'E', 'I', '7', '+', 
			'R', '1', 'S', '6', 'B', 'r', 'Z', '5', '9', 'o', '\n', 'X', 'E', 
			'T', 'U', 'K', 'Q', 's', 'R', 'v', '1', 'r', 'r', 'd', 'u', 'x', 'G', 
			'o', 'r', 'O', 'u', 'T', 'Z', 'm', 'u', 'J', 'M', 'N', '9', 'R', 'H', 
			'x', '0', 'S', 'Q', 'k', 'C', 'A', 'R', 'U', '+', 't', 'm', 'l', '2', 
			'H', 'y', '4', 'u', '5', 'l', 'I', 'B', 'g', 'u', 'd', 'i', 'y', '2', 
			'6', 'n', 'K', 'u', 'G', 'u', '\n', 's', '6', 'n', 'P', 'U', 'y', 
			'y', 'Q', '5', 'r', 'J', '5', 'l', 'g', 'j', 'Y', '2', 'D', '6', 'N', 
			'c', '4', 'W', 'M', 'I', 'e', 'x', 'h', '7', 'Y', '/', 'e', 'l', '7', 
			'y', '9', 'S', 'Z', 't', 't', 'j', 'l', 'p', 'Y', 'C', 'X', 'C', 's', 
			'W', 'A', 'u', 'b', '6', 'f', '6', 'y', '0', '6', 'Y', 's', 'O', 'Z', 
			'a', '1', '\n', 'l', 'r', 'i', '6', '8', 's', '0', 'Q', 'n', 'h', 
			'6', 'K', 'U', 'I', 'T', 'u', '+', '5', 't', 'n', 'Y', '9', 'I', 'd', 
			'7', 'y', 'A', 'v', '1', 'g', 'n', 'm', 'u', 'O', 'T', '0', 'O', 'Z', 
			'P', 'I', '5', 'H', 'Y', 'f', 'W', 'y', 'F', '1', 'm', 'v', 'E', '6', 
			'h', 'l', 'm', 'Q', 'c', 'Y', '8', 'U', 'm', '0', 'K', '5', '\n', 
			'B', 'k', 'j', 'E', 'T', '6', 'g', 'B', 'c', 'v', 'n', 'Y', 'F', 'P', 
			'A', 'P', 'z', 'h', 'x', 'h', '2', '2', '9', 'u', 'd', 'J', 'D', 'E', 
			'b', 'o', 'b', 'h', 'V', 'w', 'P', 'q', 'u', 'G', '+', '9', 'e', 'b', 
			'm', '2', 'o', 'o', 'c', 'z', 'B', 'g', 'g', 'v', 'l', 'C', 'D', 'h', 
			'l', 'r', 'I', 'Y', 'X', 'f', 'w', '8', '\n', 'T', 'Y', 'm', 'w', 
			'V', '+', 'H', 'z', 'i', 'd', 's', 'j', 'g', 'C', 'l', 'r', 'M', 'r', 
			'a', '1', 'N', '/', 'u', 'u', 'E', 'Z', '3', 'Y', 'g', 'm', 'V', 'U', 
			'Z', '2', 'x', 't', '3', 's', 'Q', 'I', 'G', '0', 'b', 'v', 'f', 'x', 
			'n', 'R', 'i', 'z', 'C', 'U', 'l', 'E', 'L', '1', 'J', 'C', 'q', 'G', 
			'u', '8', 'P', '1', '\n', 'G', '+', '4', '3', '6', 'J', '/', 'K', 
			'h', 'x', 'V', '2', 'I', 'v', 'p', 'j', '3', 'q', 'l', 'T', 'D', '8', 
			'x', 'g', 'p', '0', 'L', 'g', 'K', '5', 'n', 'J', '5', 'B', '8', 'W', 
			'4', 'R', 't', 'V', 'I', 'L', 'W', '8', '0', 'g', 'i', '6', 'k', 'A', 
			'k', 'r', 'F', 'R', 'Z', 'a', 'K', 'w', '9', 'I', 'c', 'C', 'r', 'Q', 
			'\n', 'k', 'd', 'e', '8', 'H', 'A', 'l', 'f', 'f', 'i', '4', 'd', 
			'L', '6', 'v', '/', 'C', 'P', 'h', 'I', 'n', 'f', 'X', '6', 'Z', '8', 
			'V', 'P', 't', '4', '7', 'J', 'W', 'C', 'u', '/', 'r', 'C', 'V', 'L', 
			'O', 'n', 'Q', 'c', 'E', '9', 'u', '+', 'X', 'O', 'G', 'x', 'n', 's', 
			'r', 'L', 'E', '+', '9', 'T', 'v', '7', 'V', 'n', '\n', 'Q', 'x', 
			'o', 'A', '7', 'o', 'B', 'Z', 'E', 'l', 'J', 'v', 'n', 'e', '1', 'I', 
			'w', 'v', 'G', 'e', '2', 's', 'C', 'K', 'v', 'W', 'h', 'l', 'P', '3', 
			'Z', '+', 'Q', 'R', 'A', 'a', 'S', 'V', 'H', 'U', 'U', 'U', 'i', 'q', 
			'v', 'F', 'n', 'a', 'r', 'o', '6', 'f', '4', '0', '8', 'c', 'R', 'q', 
			'b', 'H', 'N', 'w', 'p', 'G', '\n', 'B', 'W', 'N', 'F', 'R', '9', 
			'D', 'q', 'K', 'K', 'Z', 'Q', 'P', 'a', 'B', 'Q', 'd', 'z', '8', 'T', 
			'X', 'V', 'N', 'P', '/', 'Y', 'U', 'i', 'O', 'j', 'W', 'o', 'A', 'b', 
			'e', 'o', '4', '8', 'n', 'S', 'T', 'k', 's', 'n', 'N', 'W', '8', 'I', 
			'Q', 'W', 'J', '0', 'Z', '9', 's', 'y', 'E', 'O', 'p', 'b', 'h', 'H', 
			'B', 'k', '\n', '4', 'k', '1', 'T', 'J', 'n', 'N', 'v', 'K', 'u', 
			'J', '2', 'q', '0', 'p', 'q', 'q', 'W', 'c', 'h', 'H', '1', '0', '0', 
			'b', 'S', 'i', 'y', 'J', 'q', 'h', 'N', 'I', 'E', 'C', '9', '9', 'F', 
			'A', 'H', 'O', '/', 'o', 'i', '4', 'l', '/', 'q', 'u', 'H', 'J', 'B', 
			'f', 'U', 'n', 'v', 'F', 'n', 'i', '4', 'x', 'S', 'l', 'l', '\n', 
			'k', '6', 'w', 'q', 'z', 'S', 'U', 'C', 'A', 'w', 'E', 'A', 'A', 'a', 
			'N', 'R', 'M', 'E', '8', 'w', 'C', 'w', 'Y', 'D', 'V', 'R', '0', 'P', 
			'B', 'A', 'Q', 'D', 'A', 'g', 'G', 'G', 'M', 'A', '8', 'G', 'A', '1', 
			'U', 'd', 'E', 'w', 'E', 'B', '/', 'w', 'Q', 'F', 'M', 'A', 'M', 'B', 
			'A', 'f', '8', 'w', 'H', 'Q', 'Y', 'D', '\n', 'V', 'R', '0', 'O', 
			'B', 'B', 'Y', 'E', 'F', 'O', 'h', 'H', 'n', 's', 'G', 'K', 'C', '8', 
			'd', 'Q', 'E', 'p', 'X', 'b', '7', 'S', 'd', '3', '1', '4', 'I', 'z', 
			'E', 'h', '1', 'F', 'M', 'B', 'A', 'G', 'C', 'S', 's', 'G', 'A', 'Q', 
			'Q', 'B', 'g', 'j', 'c', 'V', 'A', 'Q', 'Q', 'D', 'A', 'g', 'E', 'A', 
			'M', 'A', '0', 'G', '\n', 'C', 'S', 'q', 'G', 'S', 'I', 'b', '3', 
			'D', 'Q', 'E', 'B', 'D', 'Q', 'U', 'A', 'A', '4', 'I', 'C', 'A', 'Q', 
			'C', 'd', 'd', 'x', 's', 'a', 'n', 'v', 'R', '3', 'G', 'R', 'Q', 'h', 
			'K', 'n', 'T', 'C', 'o', 'H', 'E', '8', 'U', 'K', 'A', 'j', 'G', 'b', 
			'Y', 'i', 'e', 'i', 'y', '0', 'H', 'c', 'F', 'e', 'V', 'o', 'N', '3', 
			'\n', 'h', 'd', 'i', 'w', '+', 'f', 'D', 'J', 's', '2', '/', 'J', 
			'0', 'T', 'G', '1', 'n', 'D', 'h', 'a', 'x', 'l', '2', 'f', 'e', 'I', 
			'1', 'j', 'v', 'k', '2', 'K', 'x', 'M', 'k', 'c', 'S', 'I', '6', 'c', 
			'o', 'F', 'S', 'y', 'L', '+', 'j', '1', 'C', '7', 'w', 'N', 'a', 'c', 
			'r', 'M', 'A', 'a', 'a', 'l', 'e', 'V', 'Z', 'H', '\n', '6', '0', 
			'7', 'D', 'a', 'A', 'B', 'r', 'k', '8', 'j', '6', 'g', 'S', 'l', 'A', 
			'h', 'r', 'R', 's', 'P', '7', '5', '0', 't', 'K', 'b', 'q', '/', '0', 
			'6', 'L', '4', 'E', 'd', 'R', 'A', 'M', 'Z', 'l', 'n', 'q', '0', 'c', 
			'b', 'e', 'i', 'B', 'Y', 'B', '9', '4', '5', '6', 'K', 'C', 'K', 'k', 
			'L', 'w', 'V', 'X', 'r', 'o', '\n', 'F', 'W', 'o', '9', '+', '/', 
			'j', 'o', 'C', '5', '/', 'B', '7', 'w', 'M', '0', 'Z', 'C', 'B', 'm', 
			'4', 'e', 'j', 'z', '6', 'f', 'n', 'P', '3', 'V', '9', 'Q', '5', '8', 
			'D', 'X', 'O', 's', '6', 'v', 'U', 'j', 'P', 'q', 'c', 'M', 's', 'M', 
			'M', 'l', '8', 'u', 'R', 't', 'j', 'L', 'a', 'Q', 'P', 'Z', 'G', 'E', 
			'm', 'd', '\n', 'D', 'j', '0', 'N', 'f', '/', 'i', 'j', 'b', 'b', 
			'J', 'Q', 'A', 'F', 'z', 'j', 'B', '3', '1', 'n', 'k', '/', 'N', 't', 
			'3', 'g', 'B', 'N', 'C', 'b', 'D', 'G', 'C', 'q', '0', 'n', 'r', 'U', 
			'E', 'n', 'O', 's', 'L', 'n', 'u', 'N', 'S', 't', 'N', 'z', 'U', 'c', 
			'g', 'I', 'P', 'u', 'y', 'L', 'N', '6', 'C', 'b', 'm', '3', '\n', 
			'a', 'F', 'q', 'f', '9', 'T', 'a', 'i', 'h', 'j', 'E', 'u', 'X', 't', 
			'e', '4', 'v', 'J', 'N', 'o', 'D', 'p', 'F', 'F', 'I', 'o', '8', '8', 
			'x', 'w', 's', 'c', 'i', '7', 'q', 'H', 'X', 'j', 'U', 'I', 'n', 'R', 
			'y', 'C', 'Q', '7', '3', 'n', 'p', 'X', 'q', 'W', 'Q', '1', 'Y', 'L', 
			'+', 'C', 'P', 'M', 'C', 'r', 'N', 'w', '\n', '7', 'S', 'S', 'F', 
			'W', 'a', 'z', 'Q', 'c', '9', 'i', 'y', 'h', 'b', 'B', '/', 'O', 'N', 
			'f', '0', 'w', '1', 'b', 'Y', 'T', 'U', 'F', 'V', 'd', '9', 'I', 'v', 
			'o', '4', 'x', 'p', 'B', 'Z', 'B', 'I', 'L', 'v', 'u', 'D', 'i', 'F', 
			'k', 'a', 'P', '8', 'G', 'C', 'g', 'C', 'J', 'J', '6', 'N', 'k', '+', 
			'v', 'j', 'n', 'r', '\n', 's', 'V', 'h', 'h', 'F', '7', 'w', 'a', 
			'N', 'E', 'T', 'F', 'H', 'g', 'b', '8', 'G', 'V', 'q', '/', '+', 'F', 
			'W', 'W', 'g', 'v', '4', '2', 'z', '7', '9', 'W', '6', 'b', 'r', '6', 
			'g', 'w', '4', 'x', 'a', 'R', 'n', 'U', 'Y', 'E', '2', '8', 'y', '4', 
			'V', '2', 'v', '6', 'i', 'Z', 'h', 'j', '7', 'o', 'J', 'v', '/', 'f', 
			'\n', '9', '/', 'u', 'b', 'b', 'R', 'u', 'g', '9', 'B', 'I', 'S', 
			'p', '+', 'R', '8', 'b', 'e', 'a', 'q', 'd', 't', 'e', '0', '5', 'X', 
			'O', '4', 'o', 'W', 'z', 'a', 'G', 'c', 'h', 'C', '/', '/', 'u', 'A', 
			't', 'e', 'V', '4', 'T', 'o', 'u', 'j', '3', 'I', 'a', 'R', 'B', 'm', 
			'C', 'J', 'r', 'k', '+', '/', 'u', 'x', 'B', 'H', '\n', 'b', 'k', 
			'l', 'T', '+', 'b', 'l', 'c', 'S', '2', '0', 'S', 'T', 'd', 't', 'h', 
			'y', 'K', 'X', 'p', 'h', 'L', 'X', 'd', 'J', 'P', 'f', 'Q', 'H', 'h', 
			'M', 'N', 'B', '5', '8', 'C', 'b', 'd', 'R', 'u', '2', '3', 'W', 'o', 
			'j', 'z', '2', 'J', 'v', 'o', 'x', 'M', 'C', 'T', '8', 'S', 'Q', 'o', 
			'p', 'a', 'a', 'r', 'P', '4', '\n', 'Z', 'H', 'k', 'Q', 'J', 'q', 
			'a', '5', 'R', 'p', 'V', 'P', 'N', '1', '9', 'O', 'D', 'o', '1', 'C', 
			'P', 'A', 'D', 'W', 'S', '1', 'i', '4', 'M', 'Y', 'B', 's', 'v', 'o', 
			'4', 'I', '3', 'i', '7', 'C', 'F', 'k', 's', 'g', 'i', 'n', '5', 'N', 
			'N', 'd', 'e', 'T', 'X', 'H', 'v', 'm', 'x', 'k', 'O', '5', '8', '2', 
			'k', '5', '\n', 'm', 'A', '=', '=', '\n', '-', '-', '-', '-', '-', 
			'E', 'N', 'D', ' ', 'C', 'E', 'R', 'T', 'I', 'F', 'I', 'C', 'A', 'T', 
			'E', '-', '-', '-', '-', '-', '\n' };

	
	/**
	 * The value that the name part of a certificate's CN must equal exactly, compared
	 * case-sensitively with String.equals; it is set once by the constructor.
	 */
	private String developer = null;
	
	
	/**
	 * Only subclasses and classes in this package can create a selector; developer must not be
	 * null, because select calls developer.equals on it.
	 */
	protected X509KeySelector(String developer) 
	{
		super();
		this.developer = developer;
	}

	/**
	 * Returns normally when cert carries a signature that verifies under the public key of the
	 * embedded certificate, and throws a GeneralSecurityException when parsing or verification
	 * fails.
	 */
	private void validateCertificate(Certificate cert) throws GeneralSecurityException 
	{
        CertificateFactory uriCertFact = CertificateFactory.getInstance("X.509");
        // The char array becomes a String and then bytes, so that CertificateFactory can read the
        // PEM text as a stream.
        InputStream uriCertStream =  new ByteArrayInputStream((new String(caCertificateData)).getBytes());
        X509Certificate uriCert = (X509Certificate)uriCertFact.generateCertificate(uriCertStream);
        // verify throws a GeneralSecurityException subclass such as SignatureException or
        // InvalidKeyException on a mismatch, and select turns that into "Error 45".
        cert.verify(uriCert.getPublicKey());
	}
	
	/**
	 * Selects a <code>KeySelectorResult</code> based on the specified
	 * criteria.
	 *
	 * @param keyInfo a <code>KeyInfo</code>
	 * @param purpose the intended use of the selected key
	 * @param method the signature or digest algorithm URI (see
	 *        {@link SignatureMethod}).
	 * @param context an <code>XMLCryptoContext</code> that may contain
	 *    helpful context in locating a key
	 * @return a <code>KeySelectorResult</code>
	 * @throws KeySelectorException if an exceptional condition occurs
	 *    while attempting to find a key, or if no key is found
	 */
	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException 
	{
		// Children of KeyInfo that are not X509Data, such as key names or key values, are skipped,
		// so a KeyInfo without X509Data falls through to the "No key found!" exception.
		for (Iterator ki = keyInfo.getContent().iterator(); ki.hasNext();) 
		{
			XMLStructure info = (XMLStructure) ki.next();
		
			if (!(info instanceof X509Data)) continue;
			X509Data x509Data = (X509Data)info;
			// X509Data may also hold subject names, issuer serials or CRLs; only X509Certificate
			// entries are tried, in document order, and the first one that passes every check
			// wins.
			for (Iterator xi = x509Data.getContent().iterator(); xi.hasNext();) 
			{
				Object o = xi.next();
				
				if (!(o instanceof X509Certificate)) continue;
				
				// These are reset for each certificate, so values from one certificate never carry
				// into the next.
				String userName = null; 
				String userDocument = null;
				String userId = null;
				// The subject CN is expected as "name:document:id"
				for (String keyValue : ((X509Certificate)o).getSubjectDN().getName().split(", "))
				{
					if (keyValue.startsWith("CN="))
					{
						// Drops the three characters "CN=", leaving for example "a:b:c".
						keyValue = keyValue.substring(3, keyValue.length());
					    String[] elements = keyValue.split(":");
					    // Exactly three colon-separated parts are required: "a:b:c" sets name a,
					    // document b and id c. "a:b", "a:b:c:d" and "a:b:" all fail; the last
					    // gives two elements because split drops trailing empty strings. Each
					    // failure aborts the whole selection with "Error 35" rather than moving on
					    // to the next certificate.
					    if (elements.length == 3)
					    {
					    	userName = elements[0];
					    	userDocument = elements[1];
					    	userId = elements[2];
					    }
					    else throw new KeySelectorException("Error 35");
					}
				}
				
				// The name is checked before the signature. If the subject has no CN piece,
				// userName is still null, equals returns false, and selection stops with "Error
				// 40".
				if (!developer.equals(userName)) {
					throw new KeySelectorException("Error 40");
				}

				// Any GeneralSecurityException, whether from unparseable certificate data or a
				// signature mismatch, becomes "Error 45" and ends the search instead of moving on
				// to another certificate.
				try { validateCertificate((X509Certificate)o); }
				catch (GeneralSecurityException e) {  
					throw new KeySelectorException("Error 45");
				}

				// Declared final so that the anonymous result below can capture it.
				final PublicKey key = ((X509Certificate)o).getPublicKey();
				// Check if the key's algorithm is compatible with the method.
				if (algEquals(method.getAlgorithm(), key.getAlgorithm())) {
					// The result exposes only the public key, and nothing else from the
					// certificate.
					return new KeySelectorResult() 
					{
						public Key getKey() { return key; }
					};
				}
			}
		}
		// Reached when KeyInfo has no X509Data, no certificate, or no certificate whose key
		// algorithm fits the method.
		throw new KeySelectorException("No key found!");
	}

	/**
	 * Pairs a key algorithm name with a signature method URI, ignoring case. "RSA" with
	 * SignatureMethod.RSA_SHA1 or "DSA" with SignatureMethod.DSA_SHA1 returns true. Every other
	 * pair returns false, for example an RSA key with DSA_SHA1, or any key with a URI other than
	 * those two constants. It is static and package-private, so it can be called without a
	 * selector instance.
	 */
	static boolean algEquals(String algURI, String algName) 
	{
		if ((algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) || (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1))) 
		{
			return true;
		} 
		else
		{
			return false;
		}
	}
}
