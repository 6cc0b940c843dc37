/*
 * Closes native playback for a view's handle on a background thread and reports the SDK result
 * through an optional PlaybackCallback: 0 calls onSuccess, any other code calls onError.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

class ClosePlaybackTask implements Runnable {
	final VideoPlayerView view;
	final PlaybackCallback callback;
	
	ClosePlaybackTask(VideoPlayerView view, PlaybackCallback callback) {
		this.view = view;
		this.callback = callback;
	}

	@Override
	public void run() {
		
		try {
			// With the current file info cleared, a decode task started later waits until new file
			// info is set.
			SdkHelper.setCurrentFileInfo(null);
			
			int result = FosSdkJNI.ClosePBVideo(view.handle, SdkHelper.DEFAULT_TIMEOUT_MS);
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
		} catch (Exception e) {}
	}

}
