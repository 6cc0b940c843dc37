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
        int resultCode = SdkHelper.isLiveMode() ?
                FosSdkJNI.SetMainVideoStreamType(this.proxy.handle, 3, 1000) :
                FosSdkJNI.SetSubVideoStreamType(this.proxy.handle, 3, 1000);

        if( resultCode != 0 ) {
            CameraProxy.reportError(this.proxy, this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
            return;
        }

        resultCode = SdkHelper.isLiveMode() ?
                FosSdkJNI.SetVideoStreamParam(this.proxy.handle, this.streamParam, 1000) :
                FosSdkJNI.SetSubVideoStreamParam(this.proxy.handle, this.streamParam, 1000);

        switch(resultCode) {
            case 0:
                FosSdkJNI.SetSnapConfig(this.proxy.getFoscamHandle(), SdkHelper.createSnapConfig(), 1000);
                CameraProxy.reportSuccess(this.proxy, this.successCallback);
                break;
            default:
                CameraProxy.reportError(this.proxy, this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
                break;
        }
    }
}
