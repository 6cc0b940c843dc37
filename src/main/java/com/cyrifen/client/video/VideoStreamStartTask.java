/*
 * Starts live video for one camera view. The stream is opened through the SDK on the view's camera
 * handle, and only then does the surface begin drawing from that handle. The stream type is fixed
 * when the task is built, either by SdkHelper's mode or by a subclass, and every outcome goes to
 * one callback.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

/**
 * Opens the camera's live video on the stream SdkHelper's mode selects and starts drawing its
 * frames on the view's surface.
 */
class VideoStreamStartTask implements Runnable {
    final CameraViewProxy view;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;
    final int streamType;

    /**
     * When SdkHelper.isCurrentModeZero() is true the main stream is chosen, otherwise the
     * sub-stream. The check runs once, when the task is built.
     */
    VideoStreamStartTask(CameraViewProxy view, KrollFunction successCallback, KrollFunction errorCallback) {
        this(view, successCallback, errorCallback,
                SdkHelper.isCurrentModeZero() ? SdkHelper.STREAM_TYPE_MAIN : SdkHelper.STREAM_TYPE_SUB);
    }

    VideoStreamStartTask(CameraViewProxy view, KrollFunction successCallback, KrollFunction errorCallback,
            int streamType) {
        this.view = view;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.streamType = streamType;
    }

    @Override
    public void run() {
        try {
            VideoSurfaceView surface = view.getVideoSurface();
            if (surface == null) {
                view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, "The camera view is not available");
                return;
            }
            int result = FosSdkJNI.OpenVideo(view.getCameraHandle(), streamType, 2000);
            if (result != 0) {
                view.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
            } else {
                // Reached only after OpenVideo returns 0, so a failed open never starts the
                // surface.
                surface.start(view.getCameraHandle());
                // Send an "OK" result back.
                view.reportSuccess(successCallback);
            }
        } catch (Exception e) {
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
