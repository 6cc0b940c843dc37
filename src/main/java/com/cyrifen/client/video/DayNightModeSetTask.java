/*
 * Sends one day/night mode setting to the camera on a worker thread and reports the outcome to
 * script callbacks. runCgiSet is shared: the horizontal mirror and vertical flip set tasks pass
 * their own command strings to it, so all three settings go through one reply path.
 */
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
        // For mode 1 the command reads "cmd=setDayNightMode&mode=1"; the mode is not range-checked
        // here.
        runCgiSet(this.proxy, "cmd=setDayNightMode&mode=" + this.mode, this.errorCallback, this.successCallback);
    }

    /**
     * Sends a setting command to the camera and reports "OK" when the camera's own result tag is 0;
     * the mirror and flip settings go the same way.
     */
    static void runCgiSet(CameraProxy proxy, String command, KrollFunction errorCallback, KrollFunction successCallback) {
        StrData reply = new StrData();
        // A non-zero value here is the SDK's own call result. It skips parsing and reaches the
        // default branch unchanged.
        int result = FosSdkJNI.CallCGIRaw(proxy.foscamHandle, command, reply, new Integer(0), SdkHelper.DEFAULT_TIMEOUT_MS);
        if( result == 0 ) {
            try {
                // The reply carries the camera's own result tag, 0 when the setting was taken.
                result = SdkResponseParser.parseResultCode(reply.str);
            } catch (Exception e) {
                // A reply that cannot be parsed becomes RESULT_PARSE_ERROR, which is non-zero and
                // so is reported as an error.
                result = SdkHelper.RESULT_PARSE_ERROR;
            }
        }

        switch(result) {
            case 0:
                proxy.reportSuccess(successCallback);
                break;
            default:
                proxy.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
                break;
        }
    }
}
