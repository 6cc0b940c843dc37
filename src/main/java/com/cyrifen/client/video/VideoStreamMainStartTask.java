/*
 * Fixes the stream to SdkHelper.STREAM_TYPE_MAIN, so the mode check in the parent's shorter
 * constructor never runs. run is inherited unchanged.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Starts the live video on the main stream only.
 */
class VideoStreamMainStartTask extends VideoStreamStartTask {

    VideoStreamMainStartTask(CameraViewProxy view, KrollFunction successCallback, KrollFunction errorCallback) {
        super(view, successCallback, errorCallback, SdkHelper.STREAM_TYPE_MAIN);
    }
}
