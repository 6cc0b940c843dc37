package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.StrData;

import org.appcelerator.kroll.KrollFunction;

/**
 * Turns the horizontal mirror of the picture on or off; the camera then raises
 * videoMirrorAndFlipChange.
 */
class MirroredHorizontalSetTask implements Runnable {
    final CameraProxy proxy;
    final boolean enable;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    MirroredHorizontalSetTask(CameraProxy proxy, boolean enable, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.enable = enable;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        StrData reply = new StrData();
        int result = FosSdkJNI.CallCGIRaw(this.proxy.foscamHandle, "cmd=setMirroredHorizontal&isMirror=" + (this.enable ? SdkHelper.MIRROR_ON : SdkHelper.MIRROR_OFF), reply, new Integer(0), 1000);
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
