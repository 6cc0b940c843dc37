/*
 * Registers this phone with a basestation reached by host, sending a username, a password and the
 * two info strings. The reply becomes a BasestationCredentials for the listener. The URL is fixed
 * at construction from ApiConfig.buildBaseUrl(host), while the body is rebuilt from the stored
 * fields on each getBody call. A success reply must carry bsid, phoneId, phoneSecret and
 * phonePassword; anything missing or malformed becomes PARSE_ERROR, and any non-success status
 * becomes SERVER_ERROR. TLS uses SslHelper.acceptAllVerifier with the context-based socket
 * factory, both created once and cached.
 */
package com.cyrifen.client.comms.request;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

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

public class LocalRegisterRequest extends ApiRequest {
    private static final String TAG = "LocalRegisterRequest";

    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String INFO1_KEY = "info1";
    private static final String INFO2_KEY = "info2";

    private static final String BSID_KEY = "bsid";
    private static final String PHONE_ID_KEY = "phoneId";
    private static final String PHONE_SECRET_KEY = "phoneSecret";
    private static final String PHONE_PASSWORD_KEY = "phonePassword";
    private static final String MESSAGE_KEY = "message";
    private static final String IS_ADMIN_KEY = "isAdmin";
    private static final String NAME_KEY = "name";
    private static final String USER_ID_KEY = "userId";
    private static final String USER_NAME_KEY = "userName";

    private LocalRegisterListener listener;
    private String url;
    private String username;
    private String password;
    private String info1;
    private String info2;

    HostnameVerifier hostnameVerifier;
    SSLSocketFactory sslSocketFactory;

    public LocalRegisterRequest(LocalRegisterListener listener, String host, String username, String password, String info1, String info2) {
        this.listener = listener;
        // Built once here, so getUrl returns the same string for the life of this request.
        this.url = ApiConfig.buildBaseUrl(host) + "app/register";
        this.username = username;
        this.password = password;
        this.info1 = info1;
        this.info2 = info2;
    }

    /**
     * Skips a null listener but does not catch exceptions from it. A throw here inside onResponse
     * reaches the outer catch, which calls this again with UNKNOWN.
     */
    private void notifyError(ErrorResponse errorResponse) {
        if (this.listener != null) {
            this.listener.onLocalRegisterError(errorResponse);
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
                try {
                    JSONObject obj = new JSONObject(response.getBody());

                    // Retrieve the needed fields
                    String bsid = obj.getString(BSID_KEY);
                    String phoneId = obj.getString(PHONE_ID_KEY);
                    String phoneSecret = obj.getString(PHONE_SECRET_KEY);
                    String phonePassword = obj.getString(PHONE_PASSWORD_KEY);
                    // A missing name falls back to the bsid, and a missing message to the fixed
                    // success text.
                    String basestationName = obj.optString(NAME_KEY, bsid);
                    String message = obj.optString(MESSAGE_KEY, "Remote registration successful");
                    boolean isAdmin = obj.optBoolean(IS_ADMIN_KEY, false);
                    // The null fallback leaves username and userId null when absent, and the
                    // setters below receive those nulls unchanged.
                    String username = obj.optString(USER_NAME_KEY, null);
                    String userId = obj.optString(USER_ID_KEY, null);

                    // Build the credentials from the response
                    BasestationCredentials basestation =
                            new BasestationCredentials(bsid, phoneId, phonePassword, phoneSecret, basestationName, isAdmin);
                    // Set the username if it exists
                    basestation.setUserName(username);

                    // Set the userId if it exists
                    basestation.setUserId(userId);

                    // Called without a null check: with no listener this throws, the outer catch
                    // reports it, and notifyError then skips the null listener.
                    listener.onLocalRegisterSuccess(basestation, message);
                } catch (JSONException e) {
                    ErrorAnalytics.reportThrowable(20077, e);

                    // Error if anything goes wrong
                    ErrorResponse errorRes = new ErrorResponse(ErrorCode.PARSE_ERROR);
                    notifyError(errorRes);
                }
            } else {
                // Error response
                ErrorResponse errorRes = new ErrorResponse(ErrorCode.SERVER_ERROR);
                // The status code and body are dropped; every non-success status maps to the same
                // SERVER_ERROR.
                notifyError(errorRes);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20078, e);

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
        // The four keys are always written in this order, and null fields are passed to
        // JsonBuilder unchanged.
        JsonBuilder builder = new JsonBuilder();
        builder.putObject(USERNAME_KEY, this.username);
        builder.putObject(PASSWORD_KEY, this.password);
        builder.putObject(INFO1_KEY, this.info1);
        builder.putObject(INFO2_KEY, this.info2);

        return builder.toString();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        // Both TLS getters cache their result in package-private fields, so the first call fixes
        // what this request uses.
        if (hostnameVerifier != null) {
            return hostnameVerifier;
        }

        hostnameVerifier = SslHelper.acceptAllVerifier;
        return hostnameVerifier;
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        if (sslSocketFactory != null) {
            return sslSocketFactory;
        }

        // Same context-based factory that ConnectRestrictedRequest uses for server types 1 and 3.
        sslSocketFactory = SslHelper.createContextSocketFactory(CommsUtils.getContext());
        return sslSocketFactory;
    }
}
