package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

/**
 * Asynchronously requests the stop of a local recording from the camera array.
 */
class LocalRecordingStopTask implements Runnable {
    final CameraViewProxy view;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    LocalRecordingStopTask(CameraViewProxy video, KrollFunction successCallback,
            KrollFunction errorCallback) {
        super();
        this.view = video;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // With no camera set, the handle is -1 and StopRecord still runs. Success is reported once
        // the call returns without throwing.
        try {
            // Stop the video that is recording to a local file
            FosSdkJNI.StopRecord(view.getCameraHandle());
            // Send an "OK" result back.
            view.reportSuccess(successCallback);
        } catch (Exception e) {
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
