/*
 * Joins a Wi-Fi network given by the script: handleCreationDict reads the network name and
 * password, start checks the name and passes the credentials to the module's Wi-Fi helper, and the
 * helper answers through onSuccess or onError, which become the proxy's success or error events.
 */
package com.cyrifen.client.comms;

import android.util.Log;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.WifiConnectListener;
import com.cyrifen.client.comms.net.WifiCredentials;

import org.appcelerator.kroll.KrollDict;

public class ConnectToWiFiNetworkProxy extends MyExtension implements WifiConnectListener {

    private static final String logTag = "WifiConnectProxy";
    private static final String ssidKey = "ssid";
    private static final String passKey = "pass";

    private String ssid;
    private String password;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        // Both keys are optional; a missing one leaves its field null, and a null password is
        // still passed on to WifiCredentials.
        ssid = options.optString(ssidKey, null);
        password = options.optString(passKey, null);
    }

    @Override
    public void onError(int errorCode, String description) {
        dispatchError(new ErrorResponse(errorCode, description));
    }

    @Override
    public void onSuccess() {
        dispatchSuccess();
    }

    public void start() {
        try {
            Log.d(logTag, "Strart!");
            // When CommsUtils.isNonEmpty rejects the name, only an error event fires and no
            // connection is tried.
            if (!CommsUtils.isNonEmpty(ssid)) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Network name not specified"));
            }
            else {
                WifiCredentials creds = new WifiCredentials(ssid, password);
                Log.d(logTag, "Creds: " + creds.getSsid() + " - " + creds.getSecurityType());
                CyriFenCommsModule.instance.getWifiHelper().connectInBackground(this, creds, false);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20029, e);
            dispatchError(ErrorCode.UNKNOWN);
        }
    }
}
