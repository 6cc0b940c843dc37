/*
 * Sends a caller-supplied body to a caller-supplied URL and passes the raw reply text back without
 * parsing it. On success the body goes to onRequestSuccess. A non-success status becomes an
 * ErrorResponse built from the status code and body, and transport errors arriving in onError are
 * forwarded unchanged. TLS always uses SslHelper's strict verifier and default socket factory,
 * created on first use and then cached.
 */
package com.cyrifen.client.comms.request;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.net.SslHelper;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;

public class GenericRequest extends ApiRequest {
    private static final String TAG = "GenericRequest";

    private GenericRequestListener listener;
    private String url;
    private String body;

    HostnameVerifier hostnameVerifier;
    SSLSocketFactory sslSocketFactory;

    public GenericRequest(GenericRequestListener listener, String url, String data) {
        this.listener = listener;
        this.body = data;
        this.url = url;
    }

    /**
     * Listener failures, including the exception raised by a null listener, are reported instead
     * of thrown.
     */
    private void notifyError(ErrorResponse errorResponse) {
        try {
            listener.onRequestError(errorResponse);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20125, e);
        }
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            // Success
            if (response.isSuccess()) {
                // Not guarded like notifyError: if this callback throws, the catch below reports
                // it and the listener also gets an UNKNOWN error.
                listener.onRequestSuccess(response.getBody());
            }
            else {
                // Keeps the server's own status and body for the caller to interpret, instead of
                // mapping them to a fixed ErrorCode.
                ErrorResponse errorRes = new ErrorResponse(response.getStatusCode(), response.getBody());
                notifyError(errorRes);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20076, e);

            // Unknown error
            ErrorResponse errorRes = new ErrorResponse(ErrorCode.UNKNOWN);
            notifyError(errorRes);
        }
    }

    @Override
    public void onError(ErrorResponse errorResponse) {
        notifyError(errorResponse);
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        if (this.hostnameVerifier != null) {
            return this.hostnameVerifier;
        }

        this.hostnameVerifier = SslHelper.strictVerifier;
        return this.hostnameVerifier;
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (this.sslSocketFactory != null) {
            return this.sslSocketFactory;
        }

        // Built once; later calls return this same factory instance.
        this.sslSocketFactory = SslHelper.createDefaultSocketFactory();
        return this.sslSocketFactory;
    }
}
