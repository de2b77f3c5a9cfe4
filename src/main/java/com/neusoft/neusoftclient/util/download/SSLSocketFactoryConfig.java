/*
 * Builds HTTPS sockets for the gateway from a TLS context whose one trust manager accepts any
 * server or client chain, since both check methods return without checking. The trust store is
 * passed on to the Apache base class. The two overridden createSocket methods, the plain one and
 * the one layered over an existing socket, both take their sockets from the local context instead.
 */
package com.neusoft.neusoftclient.util.download;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS sockets for the VPN gateway, which presents its own certificate, signed by no authority:
 * its certificate is accepted as it is.
 */
public class SSLSocketFactoryConfig extends SSLSocketFactory {
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryConfig(KeyStore truststore) throws Exception {
		super(truststore);
		TrustManager gatewayTrust = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null random source leave both to the provider defaults.
		sslContext.init(null, new TrustManager[] { gatewayTrust }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
