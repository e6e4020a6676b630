package net.alrito.api.certs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;

public class X509CertA3 extends X509Cert {

	private String configFile;
	private Provider provider;

	public X509CertA3(String configFile, String pin, String trustStoreFileName, String trustStorePassword) {
		this.configFile = configFile;
		this.certificatePassword = pin;
		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePassword;
	}

	private void removePCKS11Providers() {
		for (Provider p : Security.getProviders()) {
			String pName = p.getName();
			if (pName.contains("PKCS11")) {
				System.out.println("NFS-e removing PKCS11 provider: " + pName);
				Security.removeProvider(pName);
			}
		}
	}

	protected KeyStore createKeyStore() throws Exception {
		removePCKS11Providers();
		if (configFile.trim().contains("\n")) {
			InputStream is = new ByteArrayInputStream(configFile.getBytes());
			provider = new SunPKCS11("", is);
		} else
			provider = new SunPKCS11(configFile);

		Security.addProvider(provider);
		KeyStore result = KeyStore.getInstance("PKCS11");
		result.load(null, certificatePassword.toCharArray());
		return result;
	}

}
