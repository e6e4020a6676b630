/*
 * Loads the key store from a PKCS#12 file on disk; the one password opens both the store and, in
 * initSecurity, the key entry.
 */
package net.alrito.api.certs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class X509CertA1 extends X509Cert{

	private String keyStoreFileName;

	public X509CertA1(String keyStoreFileName, String keyStorePassword, String trustStoreFileName,
			String trustStorePassword) {
		this.keyStoreFileName = keyStoreFileName;
		this.certificatePassword = keyStorePassword;
		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePassword;
	}

	/**
	 * Reopens the file on every initSecurity call; a null password loads it without the integrity
	 * check.
	 */
	protected KeyStore createKeyStore() throws Exception {
		InputStream keyStoreStream = new FileInputStream(keyStoreFileName);
		KeyStore result = KeyStore.getInstance("PKCS12");
		result.load(keyStoreStream, certificatePassword == null ? null : certificatePassword.toCharArray());
		return result;
	}

}
