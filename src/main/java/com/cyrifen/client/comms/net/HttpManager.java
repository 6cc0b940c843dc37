/*
 * Runs every ApiRequest on a shared cached pool of daemon threads; send only hands off the work
 * and returns at once. On the worker, execute opens the connection, applies the request's TLS
 * settings for HTTPS, POSTs the body and reads the whole answer. deliver then routes the outcome
 * to one callback, using errorCodeFor to map a thrown failure to an ErrorCode. Callbacks therefore
 * run on a worker thread, and an exception thrown by a callback is reported to ErrorAnalytics
 * instead of propagating.
 */
package com.cyrifen.client.comms.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.NamedThreadFactory;

/**
 * Sends each {@link ApiRequest} on a worker thread: its body POSTed as JSON to its URL. Every
 * request gets exactly one answer, onResponse with the status and body, or onError when no answer
 * came back.
 */
public class HttpManager {

    /**
     * Two separate limits: up to 10 s to connect, then up to 15 s waiting on any single read.
     * Either expiry throws SocketTimeoutException, which maps to TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * A cached pool creates a new thread whenever none is idle and has no queue limit. The daemon
     * threads keep it from holding the JVM open.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool(new NamedThreadFactory("HttpManager"));

    private HttpManager() {
    }

    public static void send(final ApiRequest request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                deliver(request);
            }
        });
    }

    /**
     * Catches Throwable, not only IOException, so a runtime exception or Error in getUrl, getBody,
     * the socket factory or the exchange still produces onError and the request is never left
     * unanswered.
     */
    private static void deliver(ApiRequest request) {
        HttpResponse response;
        try {
            response = execute(request);
        } catch (Throwable t) {
            ErrorResponse error = new ErrorResponse(errorCodeFor(t));
            // An exception from onError is only reported; onResponse is not called after it.
            try {
                request.onError(error);
            } catch (Exception e) {
                ErrorAnalytics.reportThrowable(20160, e);
            }
            return;
        }
        // Kept outside the first try so that a failure inside onResponse is not mistaken for a
        // network failure and answered a second time through onError.
        try {
            request.onResponse(response);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20160, e);
        }
    }

    private static HttpResponse execute(ApiRequest request) throws IOException, GeneralSecurityException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // Plain http URLs skip this step, so getSocketFactory and getHostnameVerifier are
            // called for https only.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(request.getSocketFactory());
                https.setHostnameVerifier(request.getHostnameVerifier());
            }
            // The body is encoded before the connection is configured so that its exact byte
            // length is known for the fixed-length mode below.
            byte[] body = request.getBody().getBytes(StandardCharsets.UTF_8);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Sends the body without buffering it, with Content-Length set to the byte count, not
            // the character count. {"a":"é"} is 9 characters but 10 bytes.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", ApiConfig.userAgent);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // For a status of 400 or above, getInputStream would throw, so the error stream is
            // read instead, and the failure status still reaches onResponse.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, readAll(in));
        } finally {
            // In finally so the connection is released whether the exchange succeeded or threw.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can be null when an error status has no body; that case yields an empty
        // body instead of an exception.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded once at the end so that a multibyte UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * No answer because: it took too long, the host has no address, the secure connection failed,
     * no connection to the host could be made, or any other failure.
     */
    static ErrorCode errorCodeFor(Throwable t) {
        // Checks run in order and the first match wins. String.valueOf turns a null message into
        // the text "null", so the message test cannot throw for an exception without a message.
        if (t instanceof SocketTimeoutException) {
            return ErrorCode.TIMEOUT;
        } else if (t instanceof UnknownHostException) {
            return ErrorCode.COULD_NOT_FIND_SERVER;
        } else if (t instanceof SSLException || t instanceof GeneralSecurityException) {
            return ErrorCode.SSL_CERTIFICATE_ERROR;
        } else if (String.valueOf(t.getMessage()).startsWith("HTTPS hostname wrong")) {
            // A JVM's HttpsURLConnection reports a rejected host as a plain IOException
            return ErrorCode.SSL_CERTIFICATE_ERROR;
        } else if (t instanceof ConnectException || t instanceof NoRouteToHostException) {
            // A refused connection and a missing route are reported alike, as NO_INTERNET_ACCESS.
            return ErrorCode.NO_INTERNET_ACCESS;
        }
        return ErrorCode.UNKNOWN_NETWORK_ERROR;
    }
}
