/*
 * Pauses native playback for a view's handle and reports the SDK result through an optional
 * PlaybackCallback, treating 0 as success and passing any other code to onError with its message.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

class PausePlaybackTask implements Runnable {
	final VideoPlayerView view;
	final PlaybackCallback callback;
	
	PausePlaybackTask(VideoPlayerView view, PlaybackCallback callback) {
		this.view = view;
		this.callback = callback;
	}

	@Override
	public void run() {
		
		int result = FosSdkJNI.PausePBVideo(view.handle, SdkHelper.DEFAULT_TIMEOUT_MS);
		
		switch (result) {
			case 0:
				if (callback != null) {
					callback.onSuccess();
				}
				break;
			default:
				if (callback != null) {
					callback.onError(result, SdkHelper.getResultMessage(result));
				}
				break;
		}
	}

}
