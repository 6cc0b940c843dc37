/*
 * Asks the camera for its mirror and flip settings and hands them to the success callback as a
 * two-key map. The SDK call result is checked first, then the reply is parsed. Each failure
 * reports once and returns, so the success callback fires only after both steps pass.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.MirrorAndFlipState;
import com.fos.sdk.StrData;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;

/**
 * Reads the mirror and flip settings of the camera and replies with the keys of the
 * videoMirrorAndFlipChange event.
 */
class MirrorFlipQueryTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    MirrorFlipQueryTask(CameraProxy proxy, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        StrData reply = new StrData();
        int result = FosSdkJNI.CallCGIRaw(this.proxy.foscamHandle, "cmd=getMirrorAndFlip", reply, new Integer(0), SdkHelper.DEFAULT_TIMEOUT_MS);
        if( result != 0 ) {
            this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            return;
        }

        MirrorAndFlipState state;
        try {
            state = SdkResponseParser.parseMirrorAndFlip(reply.str);
        } catch (Exception e) {
            // Any parse exception is reported as RESULT_PARSE_ERROR with that code's message, not
            // with the exception text.
            this.proxy.reportError(this.errorCallback, SdkHelper.RESULT_PARSE_ERROR, SdkHelper.getResultMessage(SdkHelper.RESULT_PARSE_ERROR));
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        // isMirror maps to isMirroredHorizontal and isFlip maps to isMirroredVertical.
        data.put("isMirroredHorizontal", state.isMirror);
        data.put("isMirroredVertical", state.isFlip);
        this.proxy.sendResult(this.successCallback, data);
    }
}
