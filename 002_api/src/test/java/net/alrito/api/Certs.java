/*
 * Creates PKCS#12 key stores under target/certs by running the JDK's keytool; a store is made only
 * when its file is missing and is reused afterwards. The getters are synchronized, so two threads
 * never run keytool on the same file. load, a1 and sefaz turn these stores into a KeyStore, a
 * client certificate and a running SefazService.
 */
package net.alrito.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alrito.api.certs.X509CertA1;
import standin.SefazService;

/** Key stores for the tests and the example, made with the JDK's keytool: a client certificate and the stand-in's identity. */
public final class Certs {

	/**
	 * Serves as both the store password and the key password of every store made here.
	 */
	public static final String PASSWORD = "senha123";
	public static final String CLIENT = "cliente";
	private static final File DIR = new File("target/certs").getAbsoluteFile();

	/**
	 * The common name ends in a colon and digits, and getCPFCNPJ returns the digits after the
	 * colon.
	 */
	private static final String CLIENT_NAME = "CN=Fulano de Tal:12345678901, OU=Teste, O=Empresa Exemplo, L=Campinas, ST=SP, C=BR";

	public static synchronized File client() throws Exception {
		return make(CLIENT, CLIENT_NAME, "KU=digitalSignature,keyEncipherment", "EKU=clientAuth");
	}

	/** The client's store with a renewed certificate of the same name beside the first one (alias "renovado"). */
	public static synchronized File renewed() throws Exception {
		File file = new File(DIR, "renovado.p12");
		if (!file.exists()) {
			// keytool adds a second key pair to the copied store, so the store holds two entries
			// with the same subject.
			Files.copy(client().toPath(), file.toPath());
			keytool(file, "renovado", CLIENT_NAME);
		}
		return file;
	}

	/** A certificate without extensions, so without key usages. */
	public static synchronized File plain() throws Exception {
		return make("simples", "CN=Simples");
	}

	public static synchronized File server() throws Exception {
		// The localhost DNS name lets TLS host checks on localhost URLs pass.
		return make("localhost", "CN=localhost", "SAN=dns:localhost", "EKU=serverAuth");
	}

	private static File make(String alias, String dname, String... extensions) throws Exception {
		File file = new File(DIR, alias + ".p12");
		if (!file.exists()) {
			DIR.mkdirs();
			keytool(file, alias, dname, extensions);
		}
		return file;
	}

	private static void keytool(File file, String alias, String dname, String... extensions) throws Exception {
		// Keys are RSA 2048 and valid for 30 days, so a file kept longer holds an expired
		// certificate.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", PASSWORD, "-dname", dname));
		for (String extension : extensions) {
			command.add("-ext");
			command.add(extension);
		}
		// keytool's output is discarded, and only a non-zero exit code is reported.
		if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + command);
		}
	}

	public static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/** The client certificate, trusting the stand-in's identity. */
	public static X509CertA1 a1() throws Exception {
		return new X509CertA1(client().getPath(), PASSWORD, server().getPath(), PASSWORD);
	}

	/** The SEFAZ stand-in, trusting the client certificate. */
	public static SefazService sefaz(int port) throws Exception {
		return new SefazService(port, load(server()), PASSWORD.toCharArray(), load(client()));
	}
}
