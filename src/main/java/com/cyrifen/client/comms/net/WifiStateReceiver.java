/*
 * Listens for the four broadcasts ConnectionSettings registers it for. It feeds supplicant state
 * changes back into that object, and then calls the hub listener's networkChange for every
 * broadcast, including ones with a null intent or action. The Wi-Fi state and supplicant
 * connection extras are read but do not change any stored state.
 */
package com.cyrifen.client.comms.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;

class WifiStateReceiver extends BroadcastReceiver {

    final ConnectionSettings wifiHelper;

    WifiStateReceiver(ConnectionSettings wifiHelper) {
        this.wifiHelper = wifiHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(ConnectionSettings.WIFI_STATE_CHANGED_ACTION)) {
                if (intent != null) {
                    intent.getIntExtra(ConnectionSettings.WIFI_STATE_EXTRA_KEY, -1);
                }
            } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                try {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int supplicantErrorState = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    // A state is stored only when the broadcast carries no supplicant error extra,
                    // defaulting to -1. Error broadcasts leave the previous state in place. Any
                    // failure while reading the extras is reported with code 20097.
                    if(supplicantErrorState == -1) {
                        wifiHelper.setSupplicantState(state);
                    }
                }catch (Exception exception){
                    ErrorAnalytics.reportThrowable(20097, exception);
                }
            }
        }
        // Runs after every branch, even for an unmatched action, so the listener hears about each
        // broadcast. listener must be non-null.
        wifiHelper.listener.networkChange();
    }

}
