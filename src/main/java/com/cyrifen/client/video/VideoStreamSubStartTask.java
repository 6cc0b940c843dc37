package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Starts the live video on the sub-stream only.
 */
class VideoStreamSubStartTask extends VideoStreamStartTask {

    VideoStreamSubStartTask(CameraViewProxy view, KrollFunction successCallback, KrollFunction errorCallback) {
        super(view, successCallback, errorCallback, SdkHelper.STREAM_TYPE_SUB);
    }
}
