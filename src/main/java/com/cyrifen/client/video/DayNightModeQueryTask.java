/*
 * A Runnable for one day/night query. It makes a blocking SDK CGI call on the proxy's camera
 * handle for up to SdkHelper.DEFAULT_TIMEOUT_MS, parses the reply and answers exactly one callback
 * through the proxy. A nonzero SDK result goes to the error callback with that result's message. A
 * parse failure goes there with SdkHelper.RESULT_PARSE_ERROR.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.StrData;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;

/**
 * Reads the day/night mode of the camera and replies with the "mode" key of the
 * videoDayNightModeChange event.
 */
class DayNightModeQueryTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    DayNightModeQueryTask(CameraProxy proxy, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        StrData reply = new StrData();
        int result = FosSdkJNI.CallCGIRaw(this.proxy.foscamHandle, "cmd=getDayNightMode", reply, new Integer(0), SdkHelper.DEFAULT_TIMEOUT_MS);
        // Zero means success; reply.str is read only after this check.
        if( result != 0 ) {
            this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        DayNightInfo info;
        // Any exception from parsing becomes RESULT_PARSE_ERROR on the error callback instead of
        // escaping run.
        try {
            info = SdkResponseParser.parseStateMode(reply.str);
        } catch (Exception e) {
            this.proxy.reportError(this.errorCallback, SdkHelper.RESULT_PARSE_ERROR, SdkHelper.getResultMessage(SdkHelper.RESULT_PARSE_ERROR));
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        // Only the mode is sent, boxed as an Integer under the "mode" key.
        data.put("mode", info.getMode());
        this.proxy.sendResult(this.successCallback, data);
    }
}
