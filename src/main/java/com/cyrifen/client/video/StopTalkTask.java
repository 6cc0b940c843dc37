/*
 * Ends two-way talk for one camera view. The SDK talk channel closes first, and only when that
 * succeeds is the view's talk thread wound down and cleared. Every outcome, exceptions included,
 * goes to exactly one of the two callbacks.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

/**
 * Closes the talk channel on the proxy's handle, then stops the talk thread and releases its
 * recorder, so the next StartTalkTask builds a new one.
 */
class StopTalkTask implements Runnable {
    final KrollFunction errorCallback;
    final KrollFunction successCallback;
    final CameraViewProxy proxy;

    StopTalkTask(CameraViewProxy cameraViewProxy, KrollFunction errorCallback, KrollFunction successCallback) {
        this.proxy = cameraViewProxy;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    public void run() {
        try {
            int res = FosSdkJNI.CloseTalk(this.proxy.getCameraHandle(), SdkHelper.OPEN_TALK_TIMEOUT_MS);
            // When the close fails, the talk thread keeps running and the proxy keeps its
            // reference to it.
            if (res != 0) {
                this.proxy.reportError(this.errorCallback, res, SdkHelper.getResultMessage(res));
                return;
            }
            if (this.proxy.talkThread != null) {
                // Clears recording, which ends the thread's loop, then stops and releases the
                // recorder.
                this.proxy.talkThread.releaseRecorder();
                // Waits at most one second. The reference is cleared even if the thread is still
                // alive after that.
                this.proxy.talkThread.join(1000);
                this.proxy.talkThread = null;
            }
            this.proxy.reportSuccess(this.successCallback);
        } catch (Exception e) {
            this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
