/*
 * Asks the server for its time and corrects it for network delay before handing it to a
 * TimeSyncListener. The round trip is measured from construction, so any wait before sending
 * counts toward it. Every failure path goes through notifyError, which reports listener exceptions
 * to ErrorAnalytics instead of letting them escape.
 */
package com.cyrifen.client.comms.request;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.Clock;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ApiRequest;
import com.cyrifen.client.comms.net.HttpResponse;
import com.cyrifen.client.comms.net.SslHelper;

public class TimeSyncRequest extends ApiRequest {
    private static final String TAG = "TimeRequest";

    private TimeSyncListener listener;
    private long requestStartTime;

    public TimeSyncRequest(TimeSyncListener listener) {
        this.listener = listener;
        requestStartTime = Clock.elapsedRealtime();
    }

    /**
     * Shields the caller from exceptions thrown by the listener's error callback and records them
     * under CODE_20125.
     */
    private void notifyError(ErrorResponse response) {
        try {
            listener.onTimeError(response);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(ErrorAnalytics.CODE_20125, e);
        }
    }

    @Override
    public String getUrl() {
        // No separator is added, so cloudBaseUrl must end with a slash for the path to join
        // correctly.
        return ApiConfig.cloudBaseUrl + "app/time";
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            if (response.isSuccess()) {
                JSONObject json = new JSONObject(response.getBody());
                long serverTime = json.getLong("time");
                long clientTime = Clock.elapsedRealtime() - requestStartTime;
                // A round trip above 10000 Clock units is rejected with a clock sync error instead
                // of being used for an estimate.
                if (clientTime > 10000) {
                    // error out if the round trip took too long to give a usable time
                    notifyError(new ErrorResponse(ErrorCode.CLOCK_SYNC_ERROR));
                } else {
                    // we are estimating that roundTripTime/2 is taken to the server and another
                    // roundTripTime/2 is taken to come back
                    long estimatedAccurateServerTime = serverTime + clientTime / 2;
                    // Example: server time 1000 and a round trip of 400 give 1000 + 400 / 2 =
                    // 1200. Integer division drops the half from an odd round trip.
                    listener.onTimeSuccess(estimatedAccurateServerTime);
                }
            } else {
                // A non-success response passes its HTTP status code and body to the listener
                // unchanged.
                notifyError(new ErrorResponse(response.getStatusCode(), response.getBody()));
            }
        } catch (Exception e) {
            // Catches JSON parsing errors and also exceptions thrown by onTimeSuccess; in that
            // second case the listener receives onTimeError after its success call.
            ErrorAnalytics.reportThrowable(ErrorAnalytics.CODE_20076, e);
            notifyError(new ErrorResponse(ErrorCode.UNKNOWN));
        }
    }

    @Override
    public void onError(ErrorResponse errorResponse) {
        notifyError(errorResponse);
    }

    @Override
    public String getBody() {
        return "";
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return SslHelper.strictVerifier;
    }

    @Override
    public SSLSocketFactory getSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return SslHelper.createDefaultSocketFactory();
    }
}
