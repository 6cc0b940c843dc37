/*
 * Closes the camera's audio channel on a worker thread. Only if that succeeds does it stop the
 * playback thread held in the view's audioThread field and clear the field, so a later
 * AudioStartTask can start a new one.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class AudioStopTask implements Runnable {
    final CameraViewProxy view;
    final KrollFunction errorCallback;
     final KrollFunction successCallback;

    AudioStopTask(CameraViewProxy view, KrollFunction errorCallback,
             KrollFunction successCallback) {
        super();
        this.view = view;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        try {
            int result = FosSdkJNI.CloseAudio(view.getCameraHandle(), 2000);
            if (result != 0) {
                view.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
            } else {
                if (view.audioThread != null) {
                    // stopTrack ends the thread's read loop and stops and releases its track
                    // before the reference is dropped.
                    view.audioThread.stopTrack();
                    view.audioThread = null;
                }

                // Send an "OK" result back.
                view.reportSuccess(successCallback);
            }
        } catch (Exception e) {
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
