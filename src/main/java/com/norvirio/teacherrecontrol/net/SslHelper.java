/*
 * Both classes only forward. CertTrustManager wraps the first trust manager of the default
 * factory, and HostVerifier asks HttpsURLConnection's default verifier on each call.
 */
package com.norvirio.teacherrecontrol.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager and host verifier for RequestThread's HTTPS calls: they check certificates and
 * host names as the platform does, against its trusted certificates.
 */
public class SslHelper {

	public static class CertTrustManager implements X509TrustManager {
		private final X509TrustManager trusted;

		public CertTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted certificates.
			factory.init((KeyStore) null);
			// The first manager from the default-algorithm factory is taken as the X509 one; the
			// cast throws if it is another kind.
			trusted = (X509TrustManager) factory.getTrustManagers()[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trusted.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// A chain that the default manager rejects raises CertificateException here, which
			// fails the handshake.
			trusted.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return trusted.getAcceptedIssuers();
		}
	}

	public static class HostVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// The default verifier is looked up on every call, so a later
			// HttpsURLConnection.setDefaultHostnameVerifier takes effect.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
}
