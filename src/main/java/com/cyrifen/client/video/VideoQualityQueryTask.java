package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.VideoStreamListParam;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;

class VideoQualityQueryTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    VideoQualityQueryTask(CameraProxy proxy, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        Integer index = new Integer(0);

        int result = SdkHelper.isLiveMode() ?
                FosSdkJNI.GetMainVideoStreamType(this.proxy.handle, 1000, index) :
                FosSdkJNI.GetSubVideoStreamType(this.proxy.handle, 1000, index);

        if( result != 0 ) {
            CameraProxy.reportError(this.proxy, this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        VideoStreamListParam streamListParam = new VideoStreamListParam();
        result = SdkHelper.isLiveMode() ?
                FosSdkJNI.GetVideoStreamParam(this.proxy.handle, 1000, streamListParam) :
                FosSdkJNI.GetSubVideoStreamParam(this.proxy.handle, 1000, streamListParam);

        if( result != 0 ) {
            CameraProxy.reportError(this.proxy, this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        int[] streamParam = SdkHelper.extractStreamParam(streamListParam, index.intValue());
        int videoQualitySetting = SdkHelper.selectStreamLevel(streamParam);

        HashMap data = new HashMap();
        data.put("videoQualitySetting", videoQualitySetting);
        this.proxy.invokeCallback(this.successCallback, data);
    }
}
