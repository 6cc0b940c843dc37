/*
 * Stops live video for one camera view, undoing VideoStreamStartTask. The surface stops drawing
 * first, then the SDK stream is closed on the same handle.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

/**
 * Ends the render thread of the view's surface, then closes the camera's live video.
 */
class VideoStreamStopTask implements Runnable {
    final CameraViewProxy view;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    VideoStreamStopTask(CameraViewProxy view, KrollFunction successCallback, KrollFunction errorCallback) {
        this.view = view;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            VideoSurfaceView surface = view.getVideoSurface();
            // A missing surface is not an error here; the stream is still closed.
            if (surface != null) {
                surface.stop();
            }
            // Runs after the surface has stopped, so nothing is still drawing from the stream
            // while it closes. A failure is reported with the SDK's code.
            int result = FosSdkJNI.CloseVideo(view.getCameraHandle(), 2000);
            if (result != 0) {
                view.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
            } else {
                // Send an "OK" result back.
                view.reportSuccess(successCallback);
            }
        } catch (Exception e) {
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
        }
    }
}
