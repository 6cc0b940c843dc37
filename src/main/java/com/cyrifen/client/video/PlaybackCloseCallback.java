/*
 * Adapts the PlaybackCallback of a playback close request to the playback view proxy, which
 * reports to the script. onSuccess and onError each make one proxy call and keep no state of their
 * own.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Forwards PlaybackCallback outcomes to script callbacks: success fires successCallback, and an
 * error passes its code and message unchanged.
 */
class PlaybackCloseCallback implements PlaybackCallback {
    final SDPlaybackViewProxy proxy;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    PlaybackCloseCallback(SDPlaybackViewProxy playbackViewProxy, KrollFunction successCallback, KrollFunction errorCallback) {
        this.proxy = playbackViewProxy;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    public void onSuccess() {
        this.proxy.reportSuccess(this.successCallback);
    }

    /**
     * The code and message are passed on as the caller gave them; they are not looked up through
     * SdkHelper.
     */
    public void onError(int code, String message) {
        this.proxy.reportError(this.errorCallback, code, message);
    }
}
