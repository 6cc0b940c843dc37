/*
 * Opens a session with a basestation and hands the resulting Session to a ConnectListener. The
 * constructor records a start time, and getBody sends whichever credentials were supplied.
 * getHostnameVerifier and getSocketFactory choose TLS settings from serverType and cache them.
 * onResponse parses the reply into a Session built with those same cached TLS objects, after
 * correcting the server clock by half the round trip. Every failure ends in onConnectError through
 * notifyError, including unknown server types and exceptions from onConnectSuccess.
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
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.core.Clock;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.net.PinnedHostnameVerifier;
import com.cyrifen.client.comms.net.SslHelper;
import com.cyrifen.client.comms.storage.BasestationCredentials;

public class ConnectRequest extends ApiRequest {

    private static final String REQUEST_NAME = "ConnectRequest";

    private static final String BS_ID_KEY = "bsid";
    private static final String PHONE_ID_KEY = "phoneId";
    private static final String PHONE_PASSWORD_KEY = "phonePassword";
    private static final String USER_PASSWORD_KEY = "userPassword";
    private static final String COMMUNICATION_TYPE_KEY = "communicationType";
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String SESSION_SECRET_KEY = "sessionSecret";
    private static final String DATA_KEY = "data";
    private static final String IS_ADMIN_KEY = "isAdmin";
    private static final String IS_DEREGISTERED_KEY = "isDeregistered";
    private static final String IS_USER_DISABLED_KEY = "isUserDisabled";
    private static final String IS_PHONE_DISABLED_KEY = "isPhoneDisabled";
    private static final String HUB_VERSION_KEY = "hubVersion";
    private static final String SERVER_TIME_KEY = "serverTime";

    private ConnectListener listener;
    /**
     * Only 1, 2 and 3 are accepted by getHostnameVerifier and getSocketFactory; any other value
     * makes both throw.
     */
    private int serverType;
    private String baseUrl;
    /**
     * May be null. getBody then omits the phone fields and onResponse falls back to defaults, but
     * serverType 1 dereferences it to build the pinned verifier.
     */
    private BasestationCredentials credentials;
    private String userPassword;
    private long startTime;
    /**
     * These fields are lazily filled caches. A non-null value is returned as-is by the getters, so
     * the Session receives exactly the objects used for the connect.
     */
    SSLSocketFactory socketFactory;
    HostnameVerifier hostnameVerifier;

    public ConnectRequest(ConnectListener listener, int serverType, String baseUrl,
                          BasestationCredentials credentials, String userPassword) {
        this.listener = listener;
        this.serverType = serverType;
        this.baseUrl = baseUrl;
        this.credentials = credentials;
        this.userPassword = userPassword;
        // The clock is read at construction, not at send time, so any delay before the request
        // goes out is counted in the round trip.
        this.startTime = Clock.elapsedRealtime();
    }

    /**
     * Listener exceptions, including those from a null listener, are caught and reported here so
     * they never propagate.
     */
    private void notifyError(ErrorResponse error) {
        try {
            listener.onConnectError(error);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20124, e);
        }
    }

    @Override
    public String getUrl() {
        // The caller-supplied baseUrl is joined with "app/connect" without adding a separator.
        return baseUrl + "app/connect";
    }

    @Override
    public void onResponse(HttpResponse response) {
        // This outer catch turns any unexpected exception into PARSE_ERROR after reporting it.
        // That covers exceptions from the TLS getters, from the Session constructor and from
        // onConnectSuccess.
        try {
            if (response.isSuccess()) {
                try {
                    JSONObject jobj = new JSONObject(response.getBody());

                    // The account-state flags are checked in this order and the first true one
                    // wins; no Session is built in those cases.
                    if (jobj.optBoolean(IS_DEREGISTERED_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.PHONE_DEREGISTERED));
                    } else if (jobj.optBoolean(IS_USER_DISABLED_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.USER_DISABLED));
                    } else if (jobj.optBoolean(IS_PHONE_DISABLED_KEY, false)) {
                        notifyError(new ErrorResponse(ErrorCode.PHONE_DISABLED));
                    } else {
                        // A bsid in the reply overrides the stored one. With no stored credentials
                        // and no bsid in the reply, bsId is null.
                        String bsId = jobj.optString(BS_ID_KEY,
                                credentials != null ? credentials.getBasestationId() : null);
                        // sessionId and communicationType are required. getString and getInt throw
                        // JSONException when they are missing, which leads to the PARSE_ERROR
                        // branch below.
                        String sessionId = jobj.getString(SESSION_ID_KEY);
                        // A missing secret becomes the literal "-", the same default used for
                        // phoneSecret when there are no credentials.
                        String sessionSecret = jobj.optString(SESSION_SECRET_KEY, "-");
                        int communicationType = jobj.getInt(COMMUNICATION_TYPE_KEY);
                        String raw = jobj.optString(DATA_KEY, "");
                        boolean isAdmin = jobj.optBoolean(IS_ADMIN_KEY, false);
                        boolean isBasestationOnline = jobj.optBoolean("isBasestationOnline", true);
                        // A value of 0 means the reply carried no server time; the adjustment is
                        // then skipped and 0 is passed to Session.
                        long serverTime = jobj.optLong(SERVER_TIME_KEY, 0);

                        // Adjust server time by half the measured round trip
                        if (serverTime != 0) {
                            // For example, startTime 10,000 and a current reading of 12,400 give a
                            // roundTrip of 2,400, so serverTime advances by 1,200.
                            long roundTrip = Clock.elapsedRealtime() - startTime;
                            // A round trip over 60 * 1000 aborts with CLOCK_SYNC_ERROR. The return
                            // skips building a Session and calling onConnectSuccess.
                            if (roundTrip > 60 * 1000) {
                                notifyError(new ErrorResponse(ErrorCode.CLOCK_SYNC_ERROR));
                                return;
                            } else {
                                serverTime += roundTrip / 2;
                            }
                        }

                        int hubVersion = jobj.optInt(HUB_VERSION_KEY, 0);

                        String phoneSecret = credentials != null ? credentials.getPhoneSecret() : "-";
                        // The Session receives the verifier and socket factory chosen for this
                        // connect. For an unknown serverType these getters throw, and the outer
                        // catch reports PARSE_ERROR.
                        Session session = new Session(
                                serverType, communicationType, bsId, sessionId,
                                baseUrl, sessionSecret, phoneSecret, isAdmin,
                                getHostnameVerifier(), getSocketFactory(),
                                userPassword, isBasestationOnline, hubVersion, serverTime);

                        listener.onConnectSuccess(session, raw);
                    }

                } catch (JSONException e) {
                    // Missing required fields are reported under their own analytics code before
                    // being mapped to PARSE_ERROR.
                    ErrorAnalytics.reportThrowable(20072, e);
                    notifyError(new ErrorResponse(ErrorCode.PARSE_ERROR));
                }
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_GATEWAY) {
                try {
                    String detailedMessage = credentials.getName()
                            + " is not currently online or is unreachable.";
                    notifyError(new ErrorResponse(ErrorCode.BASESTATION_OFFLINE, detailedMessage));
                } catch (Exception e) {
                    notifyError(new ErrorResponse(ErrorCode.BASESTATION_OFFLINE));
                }
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                notifyError(new ErrorResponse(ErrorCode.BAD_LOGIN));
            } else {
                notifyError(new ErrorResponse(ErrorCode.SERVER_ERROR));
            }

        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20073, e);
            notifyError(new ErrorResponse(ErrorCode.PARSE_ERROR));
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        notifyError(error);
    }

    @Override
    public String getBody() {
        JsonBuilder json = new JsonBuilder();
        // Phone fields are sent only when credentials exist, and the user password only when it is
        // non-null. communicationType is always 3.
        if (null != credentials) {
            json.putObject(BS_ID_KEY, credentials.getBasestationId());
            json.putObject(PHONE_ID_KEY, credentials.getPhoneId());
            json.putObject(PHONE_PASSWORD_KEY, credentials.getPhonePassword());
        }
        if (null != userPassword) {
            json.putObject(USER_PASSWORD_KEY, userPassword);
        }
        json.putInt(COMMUNICATION_TYPE_KEY, 3);
        return json.toString();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        try {
            // The verifier is built once and then cached. For example, serverType 1 with
            // basestation id "abc" pins verification to "abc" through PinnedHostnameVerifier.
            if (null != hostnameVerifier) {
                return hostnameVerifier;
            } else {
                switch (serverType) {
                    case 1:
                        hostnameVerifier = new PinnedHostnameVerifier(credentials.getBasestationId());
                        break;
                    case 2:
                        hostnameVerifier = SslHelper.strictVerifier;
                        break;
                    case 3:
                        hostnameVerifier = SslHelper.acceptAllVerifier;
                        break;
                    default:
                        // Unknown types throw a checked Exception, which the method cannot
                        // declare, so it leaves through sneakyThrow below.
                        throw new Exception("Unknown server type during connect");
                }
                return hostnameVerifier;
            }
        } catch (Throwable thrown) {
            // Catching Throwable also covers a NullPointerException from null credentials in case
            // 1. Everything is rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        try {
            if (socketFactory != null) {
                return socketFactory;
            } else {
                // Types 1 and 3 both use a factory built from the application context, and type 2
                // uses the default one. The result is cached like the verifier.
                switch (serverType) {
                    case 1:
                        socketFactory = SslHelper.createContextSocketFactory(CommsUtils.getContext());
                        break;
                    case 2:
                        socketFactory = SslHelper.createDefaultSocketFactory();
                        break;
                    case 3:
                        socketFactory = SslHelper.createContextSocketFactory(CommsUtils.getContext());
                        break;
                    default:
                        throw new Exception("Unknown server type during connect");
                }
                return socketFactory;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is unchecked, so the
        // original throwable propagates as-is. The RuntimeException return type only lets callers
        // write throw sneakyThrow(...); the method itself never returns.
        throw (T) thrown;
    }
}
