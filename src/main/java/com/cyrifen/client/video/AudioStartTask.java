/*
 * Opens the camera's audio channel on a worker thread and, only if that succeeds, starts an
 * AudioPlaybackThread for the view. The thread is kept in the view's audioThread field, which
 * AudioStopTask stops and clears. A start while a thread is stored keeps that thread and still
 * reports success.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class AudioStartTask implements Runnable {
    final CameraViewProxy view;
	 final KrollFunction errorCallback;
    final int audioMode;
    final KrollFunction successCallback;

    AudioStartTask(CameraViewProxy view, KrollFunction errorCallback,
            int audioMode, KrollFunction successCallback) {
        super();
        this.view = view;
        this.errorCallback = errorCallback;
        this.audioMode = audioMode;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        try {
            // A nonzero SDK result is passed on with its message, and no playback thread is
            // started.
            int result = FosSdkJNI.OpenAudio(view.getCameraHandle(), 1, 2000);
            if (result != 0) {
                view.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
            } else {
                // Do not attempt to start a new track if an existing one is playing
                if (view.audioThread == null) {
                    view.audioThread = new AudioPlaybackThread(view.getCameraHandle(), audioMode);
                    view.audioThread.start();
                }
                // Send an "OK" result back.
                view.reportSuccess(successCallback);
            }
        } catch (Exception e) {
            // Any exception is reported as ERROR_UNKNOWN with the exception's message.
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
