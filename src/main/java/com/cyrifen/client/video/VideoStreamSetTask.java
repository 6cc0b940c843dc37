/*
 * Applies video stream settings to the camera. It first sets the active stream type to
 * STREAM_TYPE_FOURTH and then writes the given parameters, on the main stream in mode zero and on
 * the sub stream otherwise. A failure in the first step stops the task before any parameters are
 * written. On success the snap configuration is also written before success is reported.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.VideoStreamParam;

import org.appcelerator.kroll.KrollFunction;

class VideoStreamSetTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction errorCallback;
    final VideoStreamParam streamParam;
    final KrollFunction successCallback;

    VideoStreamSetTask(CameraProxy proxy, KrollFunction errorCallback, VideoStreamParam streamParam, KrollFunction successCallback){
        this.proxy = proxy;
        this.errorCallback = errorCallback;
        this.streamParam = streamParam;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        // If this fails, the error callback gets the code and the stream parameters are left as
        // they were.
        int resultCode = SdkHelper.isCurrentModeZero() ?
                FosSdkJNI.SetMainVideoStreamType(this.proxy.foscamHandle, SdkHelper.STREAM_TYPE_FOURTH, SdkHelper.DEFAULT_TIMEOUT_MS) :
                FosSdkJNI.SetSubVideoStreamType(this.proxy.foscamHandle, SdkHelper.STREAM_TYPE_FOURTH, SdkHelper.DEFAULT_TIMEOUT_MS);

        if( resultCode != 0 ) {
            this.proxy.reportError(this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
            return;
        }

        resultCode = SdkHelper.isCurrentModeZero() ?
                FosSdkJNI.SetVideoStreamParam(this.proxy.foscamHandle, this.streamParam, SdkHelper.DEFAULT_TIMEOUT_MS) :
                FosSdkJNI.SetSubVideoStreamParam(this.proxy.foscamHandle, this.streamParam, SdkHelper.DEFAULT_TIMEOUT_MS);

        switch(resultCode) {
            case 0:
                // The snap config call's result is not checked, so success is reported whatever it
                // returns.
                FosSdkJNI.SetSnapConfig(this.proxy.getFoscamHandle(), SdkHelper.createSnapConfig(), SdkHelper.DEFAULT_TIMEOUT_MS);
                this.proxy.reportSuccess(this.successCallback);
                break;
            default:
                this.proxy.reportError(this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
                break;
        }
    }
}
