/*
 * Runs one Wi-Fi connection attempt, meant for its own thread. Unless forced or already on the
 * target network, it scans, finds the credentials' SSID among the results, takes on the access
 * point's security type, joins and polls until connected. It then reports through the listener.
 * Each branch ends with one listener call, and every error uses code 7240 with a message naming
 * the failure.
 */
package com.cyrifen.client.comms.net;

import android.net.wifi.ScanResult;

import java.util.List;

class ConnectRunnable implements Runnable {

    final ConnectionSettings wifiHelper;
    final boolean force;
    final WifiCredentials credentials;
    final WifiConnectListener callback;

    ConnectRunnable(ConnectionSettings wifiHelper, boolean force, WifiCredentials credentials, WifiConnectListener callback) {
        this.wifiHelper = wifiHelper;
        this.force = force;
        this.credentials = credentials;
        this.callback = callback;
    }

    @Override
    public void run() {
        // force skips the already-connected shortcut, so a forced attempt rescans and reconfigures
        // even when the current SSID already matches.
        if (force || !wifiHelper.isConnectedToNetwork(credentials)) {
            if (wifiHelper.wifiManager.isWifiEnabled()) {
                List scanResults = wifiHelper.performScan();
                wifiHelper.describeScanResults(scanResults);
                // Find the SSID
                ScanResult scanResult = wifiHelper.findScanResultFor(credentials, scanResults);
                if (scanResult != null) {
                    // Credentials built without a password stay OPEN. All others take their type
                    // from the matched result's capabilities string, so a "[WEP]" access point
                    // turns WPA credentials into WEP.
                    if (credentials.getSecurityType() != SecurityType.OPEN) {
                        credentials.setSecurityFromCapabilities(scanResult.capabilities);
                    }
                    wifiHelper.connectAndWait(credentials);
                    // Checked again after connectAndWait, which polls the same test for up to ten
                    // seconds before giving up.
                    if (wifiHelper.isConnectedToNetwork(credentials)) {
                        callback.onSuccess();
                    }
                    else {
                        callback.onError(7240, "Did not connect");
                    }
                }
                else {
                    // Failed to find SSID
                    callback.onError(7240, "Network not found");
                }
            }
            else {
                // Wi-Fi disabled
                callback.onError(7240, "Wifi is disabled");
            }
        }
        else {
            callback.onSuccess();
        }
    }
}
