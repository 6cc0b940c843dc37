/*
 * Sends one PTZ command code to the camera and reports the outcome. Result 0 sends a fixed success
 * message through the success callback; any other code goes to the error callback with its SDK
 * message.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class PtzCommandTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;
    final int command;

    PtzCommandTask(CameraProxy proxy, int command, KrollFunction successCallback, KrollFunction errorCallback){
        this.proxy = proxy;
        this.command = command;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // Blocks the calling thread until the camera answers or the default timeout ends.
        int resultCode = FosSdkJNI.PtzCmd(this.proxy.foscamHandle, this.command, SdkHelper.DEFAULT_TIMEOUT_MS);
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
