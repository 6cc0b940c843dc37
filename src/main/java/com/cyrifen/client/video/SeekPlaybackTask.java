/*
 * Seeks the camera's playback to a position through the SDK. On result 0 it restarts the player
 * view with no event callbacks and reports success even if that restart throws. Any nonzero result
 * goes to the error callback with its message.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class SeekPlaybackTask implements Runnable {
	final SDPlaybackViewProxy proxy;
	final int position;
	final KrollFunction successCallback;
	final KrollFunction errorCallback;
	
	SeekPlaybackTask(SDPlaybackViewProxy proxy, int position, KrollFunction successCallback, KrollFunction errorCallback) {
		this.proxy = proxy;
		this.position = position;
		this.successCallback = successCallback;
		this.errorCallback = errorCallback;
	}

	@Override
	public void run() {
		
		int result = FosSdkJNI.SeekPBVideo(proxy.getCameraHandle(), position, SdkHelper.DEFAULT_TIMEOUT_MS);
		
		switch (result) {
			case 0:
				try {
					// startPlayback does nothing while the view is already playing.
					proxy.getPlayerView().startPlayback(proxy.getCameraHandle(), null, null, null);
				} catch (Exception e) {}
				proxy.reportSuccess(successCallback);
				break;
			default:
				proxy.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
				break;
		}
	}

}
