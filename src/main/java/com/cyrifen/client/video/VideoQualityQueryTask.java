/*
 * Reports the current video quality level. It asks the camera which stream type is active, fetches
 * the stream parameter list, picks the entry at that index and maps it to a level with SdkHelper.
 * Mode zero uses the main-stream calls and any other mode uses the sub-stream calls. Either query
 * failing reports its code and ends the task.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.VideoStreamListParam;
import com.fos.sdk.VideoStreamParam;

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
        // The index is handed to the stream-type query and later picks which entry of the
        // parameter list is used.
        Integer index = new Integer(0);

        // The mode is checked again for the second query, so both queries follow the same
        // main-or-sub choice while the mode is unchanged.
        int result = SdkHelper.isCurrentModeZero() ?
                FosSdkJNI.GetMainVideoStreamType(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, index) :
                FosSdkJNI.GetSubVideoStreamType(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, index);

        if( result != 0 ) {
            this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        VideoStreamListParam streamListParam = new VideoStreamListParam();
        result = SdkHelper.isCurrentModeZero() ?
                FosSdkJNI.GetVideoStreamParam(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, streamListParam) :
                FosSdkJNI.GetSubVideoStreamParam(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, streamListParam);

        if( result != 0 ) {
            this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        // The chosen entry is turned into the level that is reported as `videoQualitySetting`.
        VideoStreamParam streamParam = SdkHelper.extractStreamParam(streamListParam, index.intValue());
        int videoQualitySetting = SdkHelper.selectStreamLevel(streamParam);

        HashMap data = new HashMap();
        data.put("videoQualitySetting", videoQualitySetting);
        this.proxy.invokeCallback(this.successCallback, data);
    }
}
