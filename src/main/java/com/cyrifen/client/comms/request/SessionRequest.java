/*
 * Sends one signed message over an established Session to a basestation path, and reports the
 * outcome both to the Session and to a SessionListener. The constructor fixes the target URL from
 * the session endpoint and the path. getBody stamps the packet with the session's server time,
 * encrypts it when the session uses encryption, and signs it with both the phone and session
 * secrets. onResponse updates the session's network status, passes the reply's messages string to
 * the listener and maps failures onto error codes. TLS settings come from the Session.
 */
package com.cyrifen.client.comms.request;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;

public class SessionRequest extends ApiRequest {
    private static final String SESSION_TAG = "SessionRequest";

    private static final String BSID_KEY = "bsid";
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String SESSION_SIG_KEY = "sessionSig";
    private static final String PHONE_SIG_KEY = "phoneSig";
    private static final String DATA_KEY = "data";
    private static final String TIME_KEY = "time";
    private static final String PATH_KEY = "path";
    private static final String PROCESS_ID_KEY = "processId";
    private static final String IS_ENCRYPTED_KEY = "isEncrypted";

    private SessionListener listener;
    private Session session;
    private String url;
    private String data;
    private String processId;
    private String path;

    public SessionRequest(SessionListener listener, String processId, Session session, String path, String data) {
        this.listener = listener;
        this.session = session;
        this.data = data;
        this.processId = processId;

        // Save path
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        this.path = path;

        // Messages go to their own endpoint; other paths of a type 2 session are sent to the
        // request endpoint
        if (!session.isCloud() || path.contains("app/res/messages")) {
            this.url = session.getEndpoint() + path;
        } else {
            this.url = session.getEndpoint() + "app/res/request";
        }
    }

    public SessionRequest(final String processId, final Session session, String path, String data) {
        // Uses a SessionAdapter for the same session, so results go to ProcessManager.
        this(new SessionAdapter(session), processId, session, path, data);
    }

    /**
     * The session always hears about the error first; the listener is optional, and exceptions
     * from either call are reported rather than thrown.
     */
    private void notifyError(ErrorResponse error) {
        try {
            // Notify the listeners
            session.onError(error);
            if (listener != null) {
                listener.onSessionError(processId, error);
            }
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20127, e);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            // Success
            if (response.isSuccess()) {
                // Setting network status online when we receive a response.
                session.onNetworkStatus(true);
                // 202 and 204 carry no JSON to parse, so the listener gets an empty string and no
                // fields are checked.
                if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED || response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) { // Response code 202 is a no body response which still succeeded.
                    if (listener != null) {
                        listener.onSessionSuccess("");
                    }
                } else {
                    try {
                        JSONObject obj = new JSONObject(response.getBody());

                        // Retrieve the needed fields
                        long time = obj.getLong(TIME_KEY);
                        String signature = obj.optString("signature");
                        // time and messages are both required, so a body missing either becomes
                        // PARSE_ERROR; only the messages string is handed to the listener.
                        String data = obj.getString("messages");

                        // A null listener is skipped, so with no listener a successful reply only
                        // updates the session's network status.
                        if (listener != null) {
                            listener.onSessionSuccess(data);
                        }
                    } catch (JSONException e) {
                        ErrorAnalytics.reportThrowable(20081, e);

                        // Error if anything goes wrong
                        ErrorResponse errorRes = new ErrorResponse(ErrorCode.PARSE_ERROR);
                        notifyError(errorRes);
                    }
                }
            } else {
                // Only 502 marks the session offline; 403 and other failures leave its network
                // status unchanged.
                if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    // Bad gateway error, basestation down
                    session.onNetworkStatus(false);
                    try {
                        // The name comes from stored credentials for the session's hub key; if the
                        // lookup or getName fails, the catch sends the code without a message.
                        BasestationCredentials basestation = CredentialStorage.getBasestation(session.getHubKey());
                        String message = basestation.getName() + " is not currently online or is unreachable.";
                        ErrorResponse errorRes = new ErrorResponse(ErrorCode.BASESTATION_OFFLINE, message);
                        notifyError(errorRes);
                    } catch (Exception e) {
                        ErrorResponse errorRes = new ErrorResponse(ErrorCode.BASESTATION_OFFLINE);
                        notifyError(errorRes);
                    }
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    // A 403 reply is reported as INVALID_SESSION rather than as a generic server
                    // error.
                    ErrorResponse errorRes = new ErrorResponse(ErrorCode.INVALID_SESSION);
                    notifyError(errorRes);
                } else {
                    // Error response
                    ErrorResponse errorRes = new ErrorResponse(ErrorCode.SERVER_ERROR);
                    notifyError(errorRes);
                }
            }
        }
        catch (Exception e) {
            // Anything thrown above, including exceptions from the listener's success callback, is
            // reported and turned into UNKNOWN for both the session and the listener.
            ErrorAnalytics.reportThrowable(20082, e);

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

        // Set a default process Id
        if (this.processId == null) {
            // The default is written back to the field, so a later onSessionError also reports
            // "0".
            this.processId = "0";
        }

        // One time value feeds the encryption, the signed packet and the time field, so all three
        // agree.
        long time = this.session.getServerTime();
        boolean isEncrypted = false;
        if (this.session.usesEncryption()) {
            isEncrypted = true;
            // The ciphertext replaces this.data and the field keeps it after this call, so both
            // signatures and the data field cover the encrypted form.
            this.data = this.session.encryptPacket(this.data, Long.toString(time));
        }

        // Example: time 1700 and data "abc" give the packet "1700:abc", which both secrets sign.
        String packet = Long.toString(time) + ":" + this.data;

        String phoneSig = session.signWithPhoneSecret(packet);
        String sessionSig = session.signWithSessionSecret(packet);

        builder.putObject(BSID_KEY, session.getHubKey());
        builder.putObject(SESSION_ID_KEY, session.getSessionId());
        builder.putLong(TIME_KEY, time);
        builder.putObject(DATA_KEY, data);
        builder.putObject(PROCESS_ID_KEY, processId);
        builder.putObject(SESSION_SIG_KEY, sessionSig);
        builder.putObject(PHONE_SIG_KEY, phoneSig);
        builder.putBoolean(IS_ENCRYPTED_KEY, isEncrypted);

        // If the session is of type 2, pass in the path as well
        if (this.session.isCloud()) {
            // Non-cloud sessions carry the path in the URL instead, so it is only added to the
            // body here.
            builder.putObject(PATH_KEY, this.path);
        }

        return builder.toString();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        // Delegates to the session; this request keeps no TLS state of its own, and the same holds
        // for the socket factory below.
        return this.session.getHostnameVerifier();
    }

    @Override
    public SSLSocketFactory getSocketFactory() {
        return this.session.getSocketFactory();
    }
}
