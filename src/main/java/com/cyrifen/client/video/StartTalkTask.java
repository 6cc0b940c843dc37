/*
 * Opens a two-way talk session with the camera, meant to run off the calling thread. On success it
 * creates and starts the proxy's talk thread the first time, tells it to start talking, and
 * reports success; a non-zero SDK result or any exception is reported through the error callback.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class StartTalkTask implements Runnable {
    final KrollFunction errorCallback;
    final KrollFunction successCallback;
    final CameraViewProxy proxy;

    StartTalkTask(CameraViewProxy cameraViewProxy, KrollFunction errorCallback, KrollFunction successCallback) {
        this.proxy = cameraViewProxy;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    public void run() {
        try {
            int res = FosSdkJNI.OpenTalk(this.proxy.getCameraHandle(), SdkHelper.OPEN_TALK_TIMEOUT_MS);
            switch (res) {
                case 0: {
                    // The thread is created only once per proxy, so later starts reuse it and only
                    // call startTalking.
                    if (this.proxy.talkThread == null) {
                        this.proxy.talkThread = new TalkAudioThread(this.proxy.getCameraHandle());
                        // Both are set up before start(), so the new thread sees them when it
                        // begins running.
                        this.proxy.talkThread.recording = true;
                        this.proxy.talkThread.initRecorder();
                        this.proxy.talkThread.start();
                    }
                    this.proxy.talkThread.startTalking();
                    this.proxy.reportSuccess(this.successCallback);
                    return;
                }
                default: {
                    this.proxy.reportError(this.errorCallback, res, SdkHelper.getResultMessage(res));
                }

            }
        } catch (Exception e) {
            // Uses getMessage(), which can be null for some exceptions.
            this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
