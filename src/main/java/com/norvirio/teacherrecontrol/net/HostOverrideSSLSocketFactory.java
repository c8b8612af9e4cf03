/*
 * Gives Apache HttpClient TLS sockets made by its own SSLContext, whose trust managers come from
 * the keystore passed to the constructor. When TLS is layered over an existing socket, it first
 * writes the requested host name into that socket's InetAddress through reflection. It then hands
 * the socket to the context's factory.
 */
package com.norvirio.teacherrecontrol.net;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HostOverrideSSLSocketFactory extends SSLSocketFactory{
	SSLContext sslContext;

	public HostOverrideSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		sslContext = SSLContext.getInstance("TLS");

		// Server certificates are checked against truststore (the platform's when null).
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {

		// The rewrite must happen before the TLS socket is created over socket. If reflection
		// fails, for instance when getInetAddress returns null for an unconnected socket, the
		// exception is swallowed and the socket is layered with its address unchanged.
		forceHostName(socket, host);

		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {

		// Sockets from this overload are unconnected and skip the host-name rewrite.
		return sslContext.getSocketFactory().createSocket();
	}

	// Writes the requested host into the socket's InetAddress through reflection
	private void forceHostName(Socket socket, String host) {
		try {
			Field hostField = InetAddress.class.getDeclaredField("hostName");
			hostField.setAccessible(true);
			hostField.set(socket.getInetAddress(), host);
		} catch (Exception e) {
		}
	}
}
