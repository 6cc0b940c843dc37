/*
 * Sends a PTZ zoom in the given direction and reports the outcome. Result 0 sends a fixed success
 * message through the success callback; any other code goes to the error callback with its SDK
 * message.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class PtzZoomTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;
    final int direction;

    PtzZoomTask(CameraProxy proxy, int direction, KrollFunction successCallback, KrollFunction errorCallback){
        this.proxy = proxy;
        this.direction = direction;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // Blocks the calling thread until the camera answers or the default timeout ends.
        int resultCode = FosSdkJNI.PTZZoom(this.proxy.foscamHandle, this.direction, SdkHelper.DEFAULT_TIMEOUT_MS);
        switch(resultCode) {
            case 0:
                this.proxy.reportResult(this.successCallback, "PTZ command success");
                break;
            default:
                this.proxy.reportError(this.errorCallback, resultCode, SdkHelper.getResultMessage(resultCode));
                break;
        }
    }
}
