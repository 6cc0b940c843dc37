/*
 * Sends the vertical flip setting through DayNightModeSetTask.runCgiSet, so its reply is parsed
 * and reported exactly like the day/night setting.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollFunction;

/**
 * Turns the vertical flip of the picture on or off; the camera then raises
 * videoMirrorAndFlipChange.
 */
class MirroredVerticalSetTask implements Runnable {
    final CameraProxy proxy;
    final boolean enable;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    MirroredVerticalSetTask(CameraProxy proxy, boolean enable, KrollFunction errorCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.enable = enable;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        // The boolean becomes SdkHelper.FLIP_ON or FLIP_OFF as the isFlip value of the command.
        DayNightModeSetTask.runCgiSet(this.proxy, "cmd=setMirroredVertical&isFlip=" + (this.enable ? SdkHelper.FLIP_ON : SdkHelper.FLIP_OFF), this.errorCallback, this.successCallback);
    }
}
