/*
 * Puts the client key and certificate onto a fresh SoftHSM2 token through the SunPKCS11 provider
 * and reads them back with X509CertA3. The test is skipped when the library or SOFTHSM2_CONF is
 * missing.
 */
package net.alrito.api.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;

import net.alrito.api.Certs;

import org.junit.jupiter.api.Test;

/** A certificate on a PKCS#11 token, SoftHSM2's (SOFTHSM2_CONF is set by the pom). */
class X509CertA3Test {

	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN = "1234";

	@Test
	void readsTheCertificateOnTheToken() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assumeTrue(new File(LIBRARY).exists() && conf != null, "softhsm2 is not installed");
		new File(conf).getParentFile().mkdirs();
		File tokens = Files.createTempDirectory(new File(conf).getParentFile().toPath(), "tokens").toFile();
		// A new token folder on every run lets init-token with --free start from an empty slot.
		Files.writeString(new File(conf).toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "api", "--pin", PIN, "--so-pin", PIN)
				.inheritIO().start();
		assertEquals(0, init.waitFor());

		// the token gets the client certificate and its key
		String config = "name = SoftHSM\nlibrary = " + LIBRARY + "\nslotListIndex = 0\n";
		// The leading "--" tells SunPKCS11 that the text is the configuration itself, not a file
		// name.
		KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure("--" + config));
		token.load(null, PIN.toCharArray());
		KeyStore file = Certs.load(Certs.client());
		// The key entry is written with a null password; access rests on the PIN given to load.
		token.setKeyEntry("a3", (PrivateKey) file.getKey(Certs.CLIENT, Certs.PASSWORD.toCharArray()), null,
				file.getCertificateChain(Certs.CLIENT));

		X509Cert cert = new X509CertA3(config, PIN, null, null);
		assertEquals("Fulano de Tal:12345678901", cert.getCommonName());
		assertEquals("12345678901", cert.getCPFCNPJ());
		// A 2048-bit RSA key gives a 256-byte signature.
		assertEquals(256, cert.signText("texto").length);
	}
}
