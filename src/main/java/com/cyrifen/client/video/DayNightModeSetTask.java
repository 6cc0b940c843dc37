package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.StrData;

import org.appcelerator.kroll.KrollFunction;

/**
 * Sets the day/night mode of the camera; the camera then raises videoDayNightModeChange.
 */
class DayNightModeSetTask implements Runnable {
    final CameraProxy proxy;
    final int mode;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    DayNightModeSetTask(CameraProxy proxy, int mode, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.mode = mode;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        StrData reply = new StrData();
        int result = FosSdkJNI.CallCGIRaw(this.proxy.foscamHandle, "cmd=setDayNightMode&mode=" + this.mode, reply, new Integer(0), 1000);
        if( result == 0 ) {
            try {
                // The reply carries the camera's own result tag, 0 when the setting was taken.
                result = SdkResponseParser.parseResultCode(reply.str);
            } catch (Exception e) {
                result = SdkHelper.RESULT_PARSE_ERROR;
            }
        }

        switch(result) {
            case 0:
                this.proxy.reportSuccess(this.successCallback);
                break;
            default:
                this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
                break;
        }
    }
}
