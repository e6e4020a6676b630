// Stand-in for the Windows certificate store of the logged-on user (the JDK's KeyStore
// "Windows-MY", found only on Windows): a provider offering KeyStore "Windows-MY", read-only,
// backed by the PKCS#12 file that the setting windows.my.keystore names (password:
// windows.my.password). Like the real store it loads with no stream and no password and hands out
// its keys without one. Register it with Security.addProvider(new WindowsMyProvider()).
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

public class WindowsMyProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsMyProvider() {
		super("WindowsMyStandIn", "1.0", "KeyStore Windows-MY backed by a PKCS#12 file");
		put("KeyStore.Windows-MY", Store.class.getName());
	}

	public static class Store extends KeyStoreSpi {

		private KeyStore file;
		private char[] password;

		private static <T> T call(Callable<T> call) {
			try {
				return call.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void engineLoad(InputStream stream, char[] ignored) throws IOException {
			password = System.getProperty("windows.my.password", "").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("windows.my.keystore"))) {
				file = KeyStore.getInstance("PKCS12");
				file.load(in, password);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] ignored) {
			return call(() -> file.getKey(alias, password));
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> file.getCertificateChain(alias));
		}

		public Certificate engineGetCertificate(String alias) {
			return call(() -> file.getCertificate(alias));
		}

		public Date engineGetCreationDate(String alias) {
			return call(() -> file.getCreationDate(alias));
		}

		public Enumeration<String> engineAliases() {
			return call(file::aliases);
		}

		public boolean engineContainsAlias(String alias) {
			return call(() -> file.containsAlias(alias));
		}

		public int engineSize() {
			return call(file::size);
		}

		public boolean engineIsKeyEntry(String alias) {
			return call(() -> file.isKeyEntry(alias));
		}

		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> file.isCertificateEntry(alias));
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> file.getCertificateAlias(cert));
		}

		/**
		 * Refuses every key entry, unlike Windows-MY, which stores an RSA key and its chain in the
		 * user's certificate store.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only");
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only");
		}

		/**
		 * Unlike Windows-MY, which adds the certificate to the user's store, this stub refuses it.
		 */
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("read-only");
		}

		/**
		 * Windows-MY removes the entry from the user's store; this stub refuses.
		 */
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("read-only");
		}

		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("read-only");
		}
	}
}
