/*
 * Opens the key store from a PKCS#11 token through the SunPKCS11 provider, configured anew on each
 * load, with the PIN as the store password.
 */
package net.alrito.api.certs;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class X509CertA3 extends X509Cert {

	// the unconfigured provider, taken before removePKCS11Providers drops it from the list
	private static final Provider SUN_PKCS11 = Security.getProvider("SunPKCS11");

	private String configFile;
	private Provider provider;

	public X509CertA3(String configFile, String pin, String trustStoreFileName, String trustStorePassword) {
		this.configFile = configFile;
		this.certificatePassword = pin;
		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePassword;
	}

	/**
	 * Drops every provider whose name contains "PKCS11", including those added by earlier loads,
	 * so only the newly configured one stays registered.
	 */
	private void removePKCS11Providers() {
		for (Provider p : Security.getProviders()) {
			String pName = p.getName();
			if (pName.contains("PKCS11")) {
				System.out.println("NFS-e removing PKCS11 provider: " + pName);
				Security.removeProvider(pName);
			}
		}
	}

	protected KeyStore createKeyStore() throws Exception {
		removePKCS11Providers();
		// Text containing a line break is inline configuration, passed with the "--" prefix
		// SunPKCS11 expects; anything else is a configuration file name.
		if (configFile.trim().contains("\n")) {
			provider = SUN_PKCS11.configure("--" + configFile);
		} else
			provider = SUN_PKCS11.configure(configFile);

		Security.addProvider(provider);
		KeyStore result = KeyStore.getInstance("PKCS11");
		result.load(null, certificatePassword.toCharArray());
		return result;
	}

}
