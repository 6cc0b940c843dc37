/*
 * Callback that WifiStateReceiver invokes after each broadcast it receives.
 */
package com.cyrifen.client.comms.net;

public interface HubProcessListener {
    public void networkChange();
}
