/*
 * The contract between one request and HttpManager: the subclass supplies the URL, body and TLS
 * settings, and it receives the outcome on an HttpManager worker thread instead of the caller's
 * thread.
 */
package com.cyrifen.client.comms.net;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import com.cyrifen.client.comms.core.ErrorResponse;

/**
 * One HTTP request as {@link HttpManager} sends it: a JSON body POSTed to a URL, answered by
 * exactly one of onResponse or onError. The verifier and socket factory are used for HTTPS only.
 */
public abstract class ApiRequest {

    public abstract String getUrl();

    /**
     * Called once per send.
     */
    public abstract String getBody();

    /**
     * Also receives 4xx and 5xx answers. Only a failure to get any answer goes to onError.
     */
    public abstract void onResponse(HttpResponse response);

    public abstract void onError(ErrorResponse errorResponse);

    public abstract HostnameVerifier getHostnameVerifier();

    /**
     * A throw from here ends up in onError. GeneralSecurityException subclasses, which include
     * every checked type listed except IOException, map to SSL_CERTIFICATE_ERROR.
     */
    public abstract SSLSocketFactory getSocketFactory() throws IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException;
}
