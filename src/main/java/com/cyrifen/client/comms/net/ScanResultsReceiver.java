/*
 * Registered by performScan for scan-results broadcasts. Any broadcast it receives sets the shared
 * static flag that ends performScan's polling loop.
 */
package com.cyrifen.client.comms.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScanResultsReceiver extends BroadcastReceiver {

    final ConnectionSettings wifiHelper;

    ScanResultsReceiver(ConnectionSettings wifiHelper) {
        this.wifiHelper = wifiHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        wifiHelper.scanResultsReceived = true; // in case we're waiting for a scan
    }

}
