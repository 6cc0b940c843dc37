/*
 * Opens a recorded video file on the camera for playback, meant to run off the calling thread. It
 * frees the current player, asks the SDK to open the file, stores the result on the proxy, then
 * either starts playback with the finished, playback-error and progress callbacks and reports
 * success, or reports the failure through the error callback.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class OpenPlaybackTask implements Runnable {
    final String fileName;
    final SDPlaybackViewProxy playbackProxy;
    final KrollFunction finishedCallback;
    final KrollFunction playbackErrorCallback;
    final KrollFunction progressCallback;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    OpenPlaybackTask(SDPlaybackViewProxy playbackViewProxy, String fileName, KrollFunction finishedCallback, KrollFunction playbackErrorCallback, KrollFunction progressCallback, KrollFunction successCallback, KrollFunction errorCallback) {
        this.playbackProxy = playbackViewProxy;
        this.fileName = fileName;
        this.finishedCallback = finishedCallback;
        this.playbackErrorCallback = playbackErrorCallback;
        this.progressCallback = progressCallback;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    public void run() {
        try {
            // Releases the existing player before opening, so an earlier playback is torn down
            // before a new one starts.
            this.playbackProxy.getPlayerView().release();
            // The result is saved on the proxy before branching, so the proxy keeps the latest
            // code whether the open succeeded or failed.
            this.playbackProxy.openResult = FosSdkJNI.OpenPBVideo(this.playbackProxy.getCameraHandle(), 0, this.fileName, SdkHelper.OPEN_PLAYBACK_TIMEOUT_MS);
            switch (this.playbackProxy.openResult) {
                case 0:
                    this.playbackProxy.getPlayerView().startPlayback(this.playbackProxy.getCameraHandle(), this.finishedCallback, this.playbackErrorCallback, this.progressCallback);
                    this.playbackProxy.reportSuccess(this.successCallback);
                    return;
                default:
                    // Any non-zero code is passed on with its SdkHelper text, e.g. 0x0FF00000 is
                    // reported as "Timeout".
                    this.playbackProxy.reportError(this.errorCallback, this.playbackProxy.openResult, SdkHelper.getResultMessage(this.playbackProxy.openResult));
                    return;
            }
        } catch (Exception e) {
            // Any exception, including one from release or startPlayback, becomes ERROR_UNKNOWN
            // with the exception's text.
            this.playbackProxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, e.toString());
        }
    }
}
