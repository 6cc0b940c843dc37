/*
 * Builds TLS settings for ApiRequest subclasses to return to HttpManager. A TLS context is built
 * either with the platform's default trust managers or with a trust manager that accepts only a
 * self-signed leaf certificate. Ready-made hostname verifiers are also offered. Trust and identity
 * are split: the socket factory decides whether the presented certificate is acceptable, and the
 * verifier decides whether it belongs to the expected server.
 */
package com.cyrifen.client.comms.net;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factories and hostname verifiers for the two kinds of server: the cloud, trusted through
 * the system's certificate authorities and its host name, and the hubs, which present
 * self-signed certificates and are pinned by {@link PinnedHostnameVerifier}.
 */
public class SslHelper {

    /**
     * The platform's verifier: the host name must match the certificate.
     */
    public static final HostnameVerifier strictVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static final HostnameVerifier acceptAllVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private SslHelper() {
    }

    /**
     * Trusts what the system trusts.
     */
    public static SSLSocketFactory createDefaultSocketFactory() throws KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the platform's default trusted
        // certificate authorities.
        factory.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers the client presents no certificate; a null SecureRandom selects the
        // default source.
        context.init(null, factory.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * Trusts a server whose certificate is self-signed (its own issuer, signed by its own key and
     * within its dates), as a hub's is. Which hub it is, is the hostname verifier's check.
     */
    public static SSLSocketFactory createContextSocketFactory(Context context) throws KeyManagementException,
            NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // This context trusts only through SelfSignedTrustManager, so every server chain goes
        // through its checks and nothing else.
        sslContext.init(null, new TrustManager[] { new SelfSignedTrustManager() }, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Judges chain[0] alone. Any further certificates in the chain are never looked at, and no
     * stored copy of a hub's certificate is needed.
     */
    private static class SelfSignedTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Any client-side check is refused outright.
            throw new CertificateException("Client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No server certificate");
            }
            X509Certificate certificate = chain[0];
            // Subject equal to issuer is the self-signed test. A certificate issued by a
            // certificate authority fails here even if that authority is widely trusted.
            if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                throw new CertificateException("Server certificate is not self-signed");
            }
            // Checks against the device's current clock and throws CertificateExpiredException or
            // CertificateNotYetValidException, both CertificateExceptions.
            certificate.checkValidity();
            try {
                // Verifying with the certificate's own public key shows it was signed by the
                // matching private key, not merely labelled as self-signed.
                certificate.verify(certificate.getPublicKey());
            } catch (GeneralSecurityException e) {
                // Wrapped so the TLS stack receives the CertificateException this method declares,
                // with the original reason kept as the cause.
                throw new CertificateException("Server certificate is not signed by its own key", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Empty, not null, since this manager names no issuer and trusts certificates by their
            // own signature alone.
            return new X509Certificate[0];
        }
    }
}
