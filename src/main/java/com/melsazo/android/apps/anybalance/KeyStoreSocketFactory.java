/*
 * Supplies HTTPS sockets to the Apache HTTP client from its own TLS context rather than from the
 * superclass. That context's trust manager never rejects a server chain; when verbose logging is
 * on, it only traces the subject of the first certificate. Both createSocket overrides go through
 * that context: the layered one that wraps an existing socket for a host, and the plain one.
 */
package com.melsazo.android.apps.anybalance;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** HTTPS sockets that accept the server's certificate chain: the trust store it gets is empty. */
class KeyStoreSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	KeyStoreSocketFactory(final AnyBalanceAPI api, KeyStore trustStore) throws Exception {
		// The trust store only configures the superclass; every socket comes from sslContext.
		super(trustStore);
		TrustManager acceptChain = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				if (AnyBalanceApplication.verboseLogging && chain.length > 0)
					api.trace("Accepting certificate of " + chain[0].getSubjectDN(), "KeyStoreSocketFactory");
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null random source leave those to the JSSE defaults.
		sslContext.init(null, new TrustManager[] { acceptChain }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
