package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Forwards PlaybackCallback outcomes to script callbacks: success fires successCallback, and an
 * error passes its code and message unchanged.
 */
class PlaybackPauseCallback implements PlaybackCallback {
    final SDPlaybackViewProxy proxy;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    PlaybackPauseCallback(SDPlaybackViewProxy playbackViewProxy, KrollFunction krollFunction, KrollFunction krollFunction2) {
        this.proxy = playbackViewProxy;
        this.successCallback = krollFunction;
        this.errorCallback = krollFunction2;
    }

    public void onSuccess() {
        this.proxy.reportSuccess(this.successCallback);
    }

    public void onError(int i, String str) {
        this.proxy.reportError(this.errorCallback, i, str);
    }
}
