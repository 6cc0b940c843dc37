/*
 * Sends one signed action for a basestation to the cloud and reports the outcome to a
 * TimeListener. The caller supplies credentials, payload, timestamp, signature and an encryption
 * flag. The ApiRequest base sends the request using getUrl, getBody and the TLS hooks, then calls
 * either onResponse or onError. Every outcome is mapped to onActionSuccess or onActionError.
 * Exceptions thrown by the listener on the error path are caught and reported to ErrorAnalytics
 * instead of escaping into the networking code.
 */
package com.cyrifen.client.comms.request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.net.SslHelper;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialsException;

public class ActionRequest extends ApiRequest {

    private static final String REQUEST_NAME = "ActionRequest";

    private static final String BS_ID_KEY = "bsid";
    private static final String PHONE_ID_KEY = "phoneId";
    private static final String PHONE_PASSWORD_KEY = "phonePassword";
    private static final String USER_PASSWORD_KEY = "userPassword";
    private static final String DATA_KEY = "data";
    private static final String PHONE_SIG_KEY = "phoneSig";
    private static final String TIME_KEY = "time";
    private static final String IS_ENCRYPTED_KEY = "isEncrypted";
    private static final String IS_DEREGISTERED_KEY = "isDeregistered";
    private static final String IS_USER_DISABLED_KEY = "isUserDisabled";
    private static final String IS_PHONE_DISABLED_KEY = "isPhoneDisabled";
    private static final String IS_BAD_TIME_KEY = "isBadTime";

    /**
     * Receives the outcome and may be null. A successful response is then silent, and a failure
     * makes notifyError's call throw inside its own catch, where it is only reported.
     */
    private final TimeListener listener;
    private final BasestationCredentials credentials;
    /**
     * The payload, client timestamp, signature and encryption flag are sent unchanged as data,
     * time, phoneSig and isEncrypted.
     */
    private final String data;
    private final long time;
    private final String signature;
    private final boolean encrypted;

    public ActionRequest(TimeListener listener, BasestationCredentials credentials,
                         String data, long time, String signature, boolean encrypted) {
        this.listener = listener;
        this.credentials = credentials;
        this.data = data;
        this.time = time;
        this.signature = signature;
        this.encrypted = encrypted;
    }

    /**
     * Every failure passes through here. Any exception the callback throws, including a
     * NullPointerException from a null listener, is swallowed and reported, so onResponse and
     * onError never throw because of the listener.
     */
    private void notifyError(ErrorResponse error) {
        try {
            listener.onActionError(error);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20124, e);
        }
    }

    @Override
    public String getUrl() {
        // The base URL and path are joined with no separator added, so cloudBaseUrl must already
        // end where "app/action" can follow directly.
        return ApiConfig.cloudBaseUrl + "app/action";
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (response.isSuccess()) {
            // 202 Accepted and 204 No Content count as success without parsing a body. Any other
            // success status must carry a JSON object.
            if (response.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED
                    && response.getStatusCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                try {
                    JSONObject jobj = new JSONObject(response.getBody());

                    // The flags are checked in this order and the first true one wins. For
                    // example, a body with both isDeregistered and isBadTime true reports only
                    // PHONE_DEREGISTERED. Absent flags default to false, so an empty object {}
                    // means success.
                    if (jobj.optBoolean(IS_DEREGISTERED_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.PHONE_DEREGISTERED));
                    } else if (jobj.optBoolean(IS_USER_DISABLED_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.USER_DISABLED));
                    } else if (jobj.optBoolean(IS_PHONE_DISABLED_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.PHONE_DISABLED));
                    } else if (jobj.optBoolean(IS_BAD_TIME_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.CLOCK_SYNC_ERROR));
                    } else if (listener != null) {
                        listener.onActionSuccess();
                    }

                } catch (Exception e) {
                    // Malformed JSON ends here, and so does any exception thrown by
                    // onActionSuccess itself; both are reported as PARSE_ERROR.
                    notifyError(new ErrorResponse(ErrorCode.PARSE_ERROR));
                }
            } else if (listener != null) {
                listener.onActionSuccess();
            }
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_GATEWAY) {
            try {
                // If getName throws, for example on null credentials, the catch falls back to the
                // same code without the detailed message.
                String detailedMessage = credentials.getName()
                        + " is not currently online or is unreachable.";
                notifyError(new ErrorResponse(ErrorCode.BASESTATION_OFFLINE, detailedMessage));
            } catch (Exception e) {
                notifyError(new ErrorResponse(ErrorCode.BASESTATION_OFFLINE));
            }
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
            // A 403 means the supplied phone or user password was rejected.
            notifyError(new ErrorResponse(ErrorCode.BAD_LOGIN));
        } else {
            // All other failing statuses collapse into SERVER_ERROR.
            notifyError(new ErrorResponse(ErrorCode.SERVER_ERROR));
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        // Transport-level failures from the base class are passed through unchanged.
        notifyError(error);
    }

    @Override
    public String getBody() {
        JsonBuilder json = new JsonBuilder();
        json.putObject(BS_ID_KEY, credentials.getBasestationId());
        json.putObject(PHONE_ID_KEY, credentials.getPhoneId());
        json.putObject(PHONE_PASSWORD_KEY, credentials.getPhonePassword());
        // The user password is optional. When getUserPassword throws CredentialsException, the key
        // is left out of the body and the request still goes out.
        try {
            json.putObject(USER_PASSWORD_KEY, credentials.getUserPassword());
        } catch (CredentialsException ignored) {
        }
        json.putObject(DATA_KEY, data);
        json.putLong(TIME_KEY, time);
        json.putObject(PHONE_SIG_KEY, signature);
        json.putBoolean(IS_ENCRYPTED_KEY, encrypted);
        return json.toString();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        // This request always targets the cloud URL, so it uses the strict verifier and the
        // default socket factory. ConnectRequest, by contrast, picks these per server type.
        return SslHelper.strictVerifier;
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        return SslHelper.createDefaultSocketFactory();
    }
}
