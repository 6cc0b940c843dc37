/*
 * Sends the horizontal mirror setting through DayNightModeSetTask.runCgiSet, so its reply is
 * parsed and reported exactly like the day/night setting.
 */
package com.cyrifen.client.video;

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
        // The boolean becomes SdkHelper.MIRROR_ON or MIRROR_OFF as the isMirror value of the
        // command.
        DayNightModeSetTask.runCgiSet(this.proxy, "cmd=setMirroredHorizontal&isMirror=" + (this.enable ? SdkHelper.MIRROR_ON : SdkHelper.MIRROR_OFF), this.errorCallback, this.successCallback);
    }
}
