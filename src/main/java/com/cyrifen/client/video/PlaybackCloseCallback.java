package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Forwards PlaybackCallback outcomes to script callbacks: success fires successCallback, and an
 * error passes its code and message unchanged.
 */
class PlaybackCallbackThree implements PlaybackCallback {
    final SDPlaybackViewProxy proxy;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    PlaybackCallbackThree(SDPlaybackViewProxy playbackViewProxy, KrollFunction krollFunction, KrollFunction krollFunction2) {
        this.proxy = playbackViewProxy;
        this.successCallback = krollFunction;
        this.errorCallback = krollFunction2;
    }

    public void onSuccess() {
        this.proxy.fireSuccessCallback(this.successCallback);
    }

    public void onError(int i, String str) {
        this.proxy.fireErrorCallback(this.errorCallback, i, str);
    }
}
