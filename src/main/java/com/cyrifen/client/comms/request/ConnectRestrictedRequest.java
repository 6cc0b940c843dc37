/*
 * Asks a server to open a restricted connection for the given basestation credentials, and turns
 * the reply into a Session or an ErrorResponse for the listener. getBody supplies the phone's
 * identifiers and password, getUrl appends the fixed endpoint to baseUrl, and onResponse maps
 * reply flags and HTTP status onto error codes. The TLS hostname verifier and socket factory are
 * chosen from serverType on first use and cached in fields. The same instances are then passed
 * into the new Session. Every failure path ends in a notifyError call.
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

import org.json.JSONException;
import org.json.JSONObject;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.net.PinnedHostnameVerifier;
import com.cyrifen.client.comms.net.SslHelper;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;

public class ConnectRestrictedRequest extends ApiRequest {
    private static final String TAG = "ConnectRequest";

    private static final String BSID_KEY = "bsid";
    private static final String PHONE_ID_KEY = "phoneId";
    private static final String PHONE_PASSWORD_KEY = "phonePassword";
    private static final String COMMUNICATION_TYPE_KEY = "communicationType";

    private static final String SESSION_ID_KEY = "sessionId";
    private static final String SESSION_SECRET_KEY = "sessionSecret";
    private static final String DATA_KEY = "data";
    private static final String IS_ADMIN_KEY = "isAdmin";
    private static final String HUB_VERSION_KEY = "hubVersion";
    private static final String IS_DEREGISTERED_KEY = "isDeregistered";
    private static final String IS_USER_DISABLED_KEY = "isUserDisabled";
    private static final String IS_PHONE_DISABLED_KEY = "isPhoneDisabled";

    private ConnectRestrictedListener listener;
    /**
     * May be null: the body then omits the identifiers, bsid falls back to null and the phone
     * secret to "-", and a 502 reply gives an error without the basestation name.
     */
    private BasestationCredentials basestation;
    /**
     * Selects the verifier and socket factory; only 1, 2 and 3 are accepted, and any other value
     * makes both TLS getters throw.
     */
    private int serverType;
    private String baseUrl;

    /**
     * Filled on the first getter call and returned unchanged afterwards, together with
     * sslSocketFactory, so the switch on serverType runs at most once per successful lookup.
     */
    HostnameVerifier hostnameVerifier;
    SSLSocketFactory sslSocketFactory;

    public ConnectRestrictedRequest(ConnectRestrictedListener listener, int serverType, String baseUrl, BasestationCredentials basestation) {
        this.listener = listener;
        this.serverType = serverType;
        this.baseUrl = baseUrl;
        this.basestation = basestation;
    }

    /**
     * Delivers an error to the listener and reports, rather than propagates, anything the callback
     * throws, including the exception raised by a null listener.
     */
    private void notifyError(ErrorResponse errorResponse) {
        try {
            listener.onConnectRestrictedError(errorResponse);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20125, e);
        }
    }

    @Override
    public String getUrl() {
        // The path is concatenated with no separator, so any slash between the two has to come
        // from baseUrl.
        return this.baseUrl + "app/connectrestricted";
    }

    @Override
    public void onResponse(HttpResponse response) {
        // The outer catch turns anything not handled below into UNKNOWN. That includes exceptions
        // from onConnectRestrictedSuccess and the checked exceptions getSocketFactory declares.
        try {
            // Success
            if (response.isSuccess()) {
                try {
                    JSONObject obj = new JSONObject(response.getBody());

                    // Each status flag defaults to false when absent, so a reply without them goes
                    // straight to building the session.
                    boolean isDereg = obj.optBoolean(IS_DEREGISTERED_KEY, false);
                    boolean isUserDisabled = obj.optBoolean(IS_USER_DISABLED_KEY, false);
                    boolean isPhoneDisabled = obj.optBoolean(IS_PHONE_DISABLED_KEY, false);

                    // Checked in a fixed order: a deregistered phone wins over a disabled user,
                    // which wins over a disabled phone. Any of them skips creating a Session.
                    if (isDereg) {
                        notifyError(new ErrorResponse(ErrorCode.PHONE_DEREGISTERED));
                    }
                    else if (isUserDisabled) {
                        notifyError(new ErrorResponse(ErrorCode.USER_DISABLED));
                    }
                    else if (isPhoneDisabled) {
                        notifyError(new ErrorResponse(ErrorCode.PHONE_DISABLED));
                    }
                    else {
                        // Retrieve the needed fields
                        String bsid = obj.optString(BSID_KEY, basestation != null ? basestation.getBasestationId() : null);
                        // sessionId and communicationType are required; getString and getInt throw
                        // JSONException when either is missing, which becomes PARSE_ERROR. The
                        // other fields have defaults: bsid from the stored credentials,
                        // sessionSecret "-", data empty, isAdmin false and serverTime 0.
                        String sessionId = obj.getString(SESSION_ID_KEY);
                        String sessionSecret = obj.optString(SESSION_SECRET_KEY, "-");
                        int communicationType = obj.getInt(COMMUNICATION_TYPE_KEY);
                        String data = obj.optString(DATA_KEY, "");
                        boolean isAdmin = obj.optBoolean(IS_ADMIN_KEY, false);
                        long serverTime = obj.optLong("serverTime", 0);

                        // A reply that omits this flag is treated as online, and a missing
                        // hubVersion gives 0.
                        boolean online = obj.optBoolean("isBasestationOnline", true);

                        // Version
                        int version = obj.optInt(HUB_VERSION_KEY, 0);

                        // Response to create Session
                        String phoneSecret = basestation != null ? basestation.getPhoneSecret() : "-";
                        // The verifier and factory passed here are the ones cached by this
                        // request, so the Session gets the same TLS settings the connect call
                        // used.
                        Session session = new Session(serverType, communicationType, bsid, sessionId, baseUrl, sessionSecret, phoneSecret, isAdmin,
                                getHostnameVerifier(), getSocketFactory(), null, online, version, serverTime);

                        // Called directly rather than through notifyError. If the listener throws,
                        // the outer handler catches it and the listener then also receives an
                        // UNKNOWN error.
                        listener.onConnectRestrictedSuccess(session, data);
                    }
                } catch (JSONException e) {
                    ErrorAnalytics.reportThrowable(20074, e);

                    // Error if anything goes wrong
                    ErrorResponse errorRes = new ErrorResponse(ErrorCode.PARSE_ERROR);
                    notifyError(errorRes);
                }
            }
            else {
                // Only 502 is told apart; every other non-success status is reported as BAD_LOGIN.
                if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    // Bad gateway error, basestation down
                    try {
                        // With a null basestation, getName throws and the catch below sends the
                        // same code without the name-based message.
                        String message = basestation.getName() + " is not currently online or is unreachable.";
                        ErrorResponse errorRes = new ErrorResponse(ErrorCode.BASESTATION_OFFLINE, message);
                        notifyError(errorRes);
                    } catch (Exception e) {
                        ErrorResponse errorRes = new ErrorResponse(ErrorCode.BASESTATION_OFFLINE);
                        notifyError(errorRes);
                    }
                } else {
                    // Error response
                    ErrorResponse errorRes = new ErrorResponse(ErrorCode.BAD_LOGIN);
                    notifyError(errorRes);
                }
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20075, e);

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
        // With no credentials only communicationType is written; its value 3 is fixed for this
        // request whatever serverType is.
        JsonBuilder builder = new JsonBuilder();
        if (this.basestation != null) {
            builder.putObject(BSID_KEY, this.basestation.getBasestationId());
            builder.putObject(PHONE_ID_KEY, this.basestation.getPhoneId());
            builder.putObject(PHONE_PASSWORD_KEY, this.basestation.getPhonePassword());
        }
        builder.putInt(COMMUNICATION_TYPE_KEY, 3);
        return builder.toString();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        // Returning the cached verifier means the switch and any construction below run only once.
        if (this.hostnameVerifier != null) {
            return this.hostnameVerifier;
        }

        switch (serverType) {
            case 1:
                // Pins to the basestation id, so this case needs non-null credentials; with a null
                // basestation it throws here.
                this.hostnameVerifier = new PinnedHostnameVerifier(basestation.getBasestationId());
                break;
            case 2:
                this.hostnameVerifier = SslHelper.strictVerifier;
                break;
            case 3:
                this.hostnameVerifier = SslHelper.acceptAllVerifier;
                break;
            // An unexpected serverType throws a plain checked Exception through sneakyThrow,
            // because this override declares no checked exceptions; inside onResponse it becomes
            // UNKNOWN.
            default:
                // Illegal type
                throw sneakyThrow(new Exception("Unknown server type during connect"));
        }
        return this.hostnameVerifier;
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (this.sslSocketFactory != null) {
            return this.sslSocketFactory;
        }

        // Types 1 and 3 share the context-based factory built from CommsUtils.getContext; type 2
        // uses SslHelper's default factory.
        switch (this.serverType) {
            case 1:
                this.sslSocketFactory = SslHelper.createContextSocketFactory(CommsUtils.getContext());
                break;
            case 2:
                this.sslSocketFactory = SslHelper.createDefaultSocketFactory();
                break;
            case 3:
                this.sslSocketFactory = SslHelper.createContextSocketFactory(CommsUtils.getContext());
                break;
            // Same unknown-type rule as getHostnameVerifier; nothing is cached when this throws,
            // so each later call throws again.
            default:
                // Illegal type
                throw sneakyThrow(new Exception("Unknown server type during connect"));
        }
        return this.sslSocketFactory;
    }

    // Throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check and the original Throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
