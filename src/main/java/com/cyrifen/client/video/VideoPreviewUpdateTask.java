/*
 * Runs one snapshot against the view's camera handle and turns its result into a single success or
 * error callback. It neither opens nor closes the video stream.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Draws one snapshot of the camera on the view's surface.
 */
class VideoPreviewUpdateTask implements Runnable {
    final CameraViewProxy view;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    VideoPreviewUpdateTask(CameraViewProxy view, KrollFunction successCallback, KrollFunction errorCallback) {
        this.view = view;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            VideoSurfaceView surface = view.getVideoSurface();
            // A view with no surface yet cannot draw, so the task fails with ERROR_UNKNOWN before
            // it touches the SDK.
            if (surface == null) {
                view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, "The camera view is not available");
                return;
            }
            // 0 once drawn; an SDK code or a negative value of snapshot otherwise.
            int result = surface.snapshot(view.getCameraHandle());
            if (result != 0) {
                view.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
            } else {
                view.reportSuccess(successCallback);
            }
        } catch (Exception e) {
            // An exception from the view or the surface is reported with its message instead of
            // being thrown on the worker thread.
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
