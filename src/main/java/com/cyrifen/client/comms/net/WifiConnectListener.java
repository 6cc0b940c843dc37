/*
 * Outcome of a background connect, called on the worker thread.
 */
package com.cyrifen.client.comms.net;

public interface WifiConnectListener {
    void onSuccess();
    void onError(int error, String message);
}
