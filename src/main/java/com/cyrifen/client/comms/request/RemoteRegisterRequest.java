/*
 * Registers this phone through the cloud service using a remote registration code and the user's
 * password. It delivers the issued BasestationCredentials or an ErrorResponse to the listener. The
 * URL is ApiConfig.cloudBaseUrl plus a fixed path, and the body also carries the device name from
 * CommsUtils. A success reply must contain bsid, phoneId, phoneSecret and phonePassword, or it
 * becomes PARSE_ERROR; any non-success status is reported as BAD_REGISTRATION_CREDENTIALS. TLS
 * uses the strict verifier with the default socket factory, each created once and cached.
 */
package com.cyrifen.client.comms.request;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.net.SslHelper;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;

public class RemoteRegisterRequest extends ApiRequest {
    private static final String TAG = "RemoteRegisterRequest";

    private static final String REMOTE_REGISTRATION_CODE_KEY = "remoteRegistrationCode";
    private static final String USER_PASSWORD_KEY = "userPassword";
    private static final String PHONE_NAME_KEY = "phoneName";
    private static final String PHONE_MODEL_KEY = "phoneModel";

    private static final String BSID_KEY = "bsid";
    private static final String PHONE_ID_KEY = "phoneId";
    private static final String PHONE_SECRET_KEY = "phoneSecret";
    private static final String PHONE_PASSWORD_KEY = "phonePassword";
    private static final String MESSAGE_KEY = "message";
    private static final String NAME_KEY = "name";
    private static final String IS_ADMIN_KEY = "isAdmin";
    private static final String USER_ID_KEY = "userId";
    private static final String USER_NAME_KEY = "userName";

    private RemoteRegisterListener listener;
    private String code;
    private String password;

    HostnameVerifier hostnameVerifier;
    SSLSocketFactory sslSocketFactory;

    public RemoteRegisterRequest(RemoteRegisterListener listener, String code, String password) {
        this.listener = listener;
        this.code = code;
        this.password = password;
    }

    /**
     * Wraps the listener call so that an exception from it, or from a null listener, is reported
     * and does not leave onResponse.
     */
    private void notifyError(ErrorResponse errorResponse) {
        try {
            listener.onRemoteRegisterError(errorResponse);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20126, e);
        }
    }

    @Override
    public String getUrl() {
        // cloudBaseUrl is read on every call rather than stored, so the URL reflects its value at
        // the time getUrl is called.
        return ApiConfig.cloudBaseUrl + "app/remoteregister";
    }

    @Override
    public void onResponse(HttpResponse response) {
        // The outer catch also covers the success callback: if onRemoteRegisterSuccess throws, the
        // listener then gets an UNKNOWN error as well.
        try {
            // Success
            if (response.isSuccess()) {
                try {
                    JSONObject obj = new JSONObject(response.getBody());

                    // Retrieve the needed fields
                    String bsid = obj.getString(BSID_KEY);
                    String phoneId = obj.getString(PHONE_ID_KEY);
                    String phoneSecret = obj.getString(PHONE_SECRET_KEY);
                    String phonePassword = obj.getString(PHONE_PASSWORD_KEY);
                    // A missing name or message falls back to the bsid and a fixed success text;
                    // username and userId stay null when absent, and isAdmin defaults to false.
                    String basestationName = obj.optString(NAME_KEY, bsid);
                    String message = obj.optString(MESSAGE_KEY, "Remote registration successful");
                    String username = obj.optString(USER_NAME_KEY, null);
                    String userId = obj.optString(USER_ID_KEY, null);
                    boolean isAdmin = obj.optBoolean(IS_ADMIN_KEY, false);

                    // Build the credentials from the response
                    BasestationCredentials basestation =
                            new BasestationCredentials(bsid, phoneId, phonePassword, phoneSecret, basestationName, isAdmin);

                    // Set the userId in case it was returned from the server
                    basestation.setUserId(userId);

                    // Set the username if it exists
                    basestation.setUserName(username);

                    listener.onRemoteRegisterSuccess(basestation, message);
                } catch (JSONException e) {
                    ErrorAnalytics.reportThrowable(20079, e);

                    // Error if anything goes wrong
                    ErrorResponse errorRes = new ErrorResponse(ErrorCode.PARSE_ERROR);
                    notifyError(errorRes);
                }
            } else {
                // Error response
                ErrorResponse errorRes = new ErrorResponse(ErrorCode.BAD_REGISTRATION_CREDENTIALS);
                // Every non-success status, whatever its code, is reported as
                // BAD_REGISTRATION_CREDENTIALS.
                notifyError(errorRes);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20080, e);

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
        JsonBuilder builder = new JsonBuilder();
        builder.putObject(REMOTE_REGISTRATION_CODE_KEY, this.code);
        builder.putObject(USER_PASSWORD_KEY, this.password);
        // One device name fills both phoneName and phoneModel; it is looked up again each time the
        // body is built.
        String deviceName = CommsUtils.getDeviceName();
        builder.putObject(PHONE_NAME_KEY, deviceName);
        builder.putObject(PHONE_MODEL_KEY, deviceName);

        return builder.toString();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        if (hostnameVerifier != null) {
            return hostnameVerifier;
        }

        // Always the strict verifier; the cache only means the same instance is returned on every
        // call.
        hostnameVerifier = SslHelper.strictVerifier;
        return hostnameVerifier;
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (sslSocketFactory != null) {
            return sslSocketFactory;
        }

        // Built on the first call; later calls return this same factory.
        sslSocketFactory = SslHelper.createDefaultSocketFactory();
        return sslSocketFactory;
    }
}
