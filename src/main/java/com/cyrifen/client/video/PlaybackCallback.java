/*
 * Receives the outcome of an asynchronous playback command: success, or an SDK result code with
 * its message.
 */
package com.cyrifen.client.video;

public interface PlaybackCallback {
    public void onSuccess();
    public void onError(int code, String message);
}
