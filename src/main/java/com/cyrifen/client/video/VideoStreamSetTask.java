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
        int resultCode = SdkHelper.isCurrentModeZero() ?
                FosSdkJNI.SetMainVideoStreamType(this.proxy.foscamHandle, SdkHelper.STREAM_TYPE_FOURTH, 1000) :
                FosSdkJNI.SetSubVideoStreamType(this.proxy.foscamHandle, SdkHelper.STREAM_TYPE_FOURTH, 1000);

        if( resultCode != 0 ) {
            this.proxy.reportError(this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
            return;
        }

        resultCode = SdkHelper.isCurrentModeZero() ?
                FosSdkJNI.SetVideoStreamParam(this.proxy.foscamHandle, this.streamParam, 1000) :
                FosSdkJNI.SetSubVideoStreamParam(this.proxy.foscamHandle, this.streamParam, 1000);

        switch(resultCode) {
            case 0:
                FosSdkJNI.SetSnapConfig(this.proxy.getFoscamHandle(), SdkHelper.createSnapConfig(), 1000);
                this.proxy.reportSuccess(this.successCallback);
                break;
            default:
                this.proxy.reportError(this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
                break;
        }
    }
}
