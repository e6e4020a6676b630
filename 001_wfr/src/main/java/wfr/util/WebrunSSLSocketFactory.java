/*
 * Supplies SSL sockets to commons-httpclient from one SSLContext that the constructor builds from
 * a key store and a trust store read from files. The constructor also installs that context's
 * socket factory as the HttpsURLConnection default, affecting later connections that set none of
 * their own, and sets two system properties. Each createSocket overload uses the same context's
 * factory.
 */
package wfr.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import unnamed.a;

/**
 * Fabrica de sockets SSL que utiliza um SSLContext criado a partir de um
 * keystore e de um truststore informados.
 */
public class WebrunSSLSocketFactory implements SecureProtocolSocketFactory {

	static{
	      System.out.println(a.a(""));
	}

  /**
   * Set only by the constructor; each createSocket call depends on it.
   */
  private SSLContext m_sslContext = null;

  public Socket createSocket(Socket socket, String host, int port,
      boolean autoClose) throws IOException, UnknownHostException {
    // Layers SSL over an already connected socket; autoClose decides whether closing the SSL
    // socket also closes the underlying one.
    return this.m_sslContext.getSocketFactory().createSocket(socket, host, port,
        autoClose);
  }

  public Socket createSocket(String host, int port,
      InetAddress clientHost, int clientPort) throws IOException,
      UnknownHostException {
    return this.m_sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
  }

  public Socket createSocket(String host, int port) throws IOException,
      UnknownHostException {

    return this.m_sslContext.getSocketFactory().createSocket(host, port);
  }

  

  public WebrunSSLSocketFactory(final String keyStorePath, final String keyStorePassword, String trustStorePath, String trustStorePassword) throws Exception{
	  
		/*
		 * Cria o keyManagers
		 */
		InputStream instream = new FileInputStream(keyStorePath);
		KeyStore keyStore = KeyStore.getInstance(a.a(""));
		keyStore.load(instream, keyStorePassword == null ? null : keyStorePassword
				.toCharArray());
		// Prepare the SSL session context
		KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());
		// The key store password also unlocks the private keys, so key entries must use the same
		// password.
		kmfactory.init(keyStore, keyStorePassword == null ? null : keyStorePassword
				.toCharArray());
		KeyManager[] keymanagers = kmfactory.getKeyManagers(); 
		
		/*
		 * Cria o trustManagers
		 */		
		instream = new FileInputStream(trustStorePath);		
		keyStore = KeyStore.getInstance(a.a(""));
		keyStore.load(instream, trustStorePassword == null ? null : trustStorePassword
				.toCharArray());
		TrustManagerFactory tmfactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust is built from the certificates in the trust store; its password is only used to
		// load the file.
		tmfactory.init(keyStore);
		TrustManager[] trustmanagers = tmfactory.getTrustManagers();
		
		
		this.m_sslContext = SSLContext.getInstance(a.a(""));
		// A null SecureRandom lets the provider choose its default source.
		m_sslContext.init(keymanagers, trustmanagers, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(this.m_sslContext.getSocketFactory());

		System.setProperty(a.a(""), a.a(""));
		System.setProperty(a.a(""), "");

  }

  public Socket createSocket(final String host, final int port,
      final InetAddress localAddress, final int localPort, final HttpConnectionParams params)
      throws IOException, UnknownHostException, ConnectTimeoutException {

    // params is required because it supplies the connect timeout.
    if (params == null) {
      throw new IllegalArgumentException(a.a(""));
    }

    int timeout = params.getConnectionTimeout();

    SocketFactory socketfactory = this.m_sslContext.getSocketFactory();
    // A zero timeout uses the plain factory call; otherwise an unconnected socket is bound locally
    // and connected with the timeout in milliseconds, e.g. 5000 gives up after five seconds.
    if (timeout == 0) {
      return socketfactory.createSocket(host, port, localAddress, localPort);

    } else {
      Socket socket = socketfactory.createSocket();
      SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
      SocketAddress remoteaddr = new InetSocketAddress(host, port);
      socket.bind(localaddr);
      socket.connect(remoteaddr, timeout);
      return socket;
    }

  }

}
