/*
 * Reads the camera's product capabilities and then its device state, and reports a map of feature
 * flags to the success callback. Each SDK query must return 0 before the next one runs. If either
 * fails, the error callback gets that result code with its message and nothing else is reported.
 * After a successful report, the record state from the same device state is also pushed out as a
 * change event.
 */
package com.cyrifen.client.video;

import com.fos.sdk.DevState;
import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.ProductAllInfo;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;

class DeviceInfoTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    DeviceInfoTask(CameraProxy proxy, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        ProductAllInfo info = new ProductAllInfo();
        // Runs on the caller's thread and blocks for up to the SDK's default timeout.
        int result = FosSdkJNI.GetProductAllInfo(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, info);
        if( result != 0 ) {
            this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        DevState state = new DevState();
        result = FosSdkJNI.GetDevState(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, state);
        if( result != 0 ) {
            this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        HashMap deviceInfo = new HashMap();
        // Each capability flag counts as supported when it is nonzero; for example, a zoomFlag of
        // 0 gives false and a zoomFlag of 3 gives true.
        deviceInfo.put("ptSupported", info.ptFlag != 0);
        deviceInfo.put("zoomSupported", info.zoomFlag != 0);
        deviceInfo.put("audioSupported", info.audioFlag != 0);
        deviceInfo.put("talkSupported", info.talkFlag != 0);
        // These entries are always true, whatever the camera reports.
        deviceInfo.put("snapSupported", true);
        deviceInfo.put("recordSupported", true);

        // SD playback is available when sdState is 1 or 2.
        deviceInfo.put("sdPlaybackSupported", (state.sdState == 1 || state.sdState == 2));
        deviceInfo.put("dayNightSupported", true);
        deviceInfo.put("imageMirrorSupported", true);
        deviceInfo.put("videoQualitySupported", true);

        this.proxy.invokeCallback(this.successCallback, deviceInfo);

        // Runs only on the success path and after the callback, so listeners see the record state
        // of the same query that built the map.
        this.proxy.fireRecordStateChange(state.record);
    }
}
