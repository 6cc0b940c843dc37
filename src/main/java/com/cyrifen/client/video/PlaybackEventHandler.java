/*
 * Turns messages posted to the view's main-looper handler into calls on the view's Kroll
 * callbacks, each skipped when that callback is null. A progress message carries total time in
 * arg1 and current time in arg2, and both go into the callback's map. Finished and error messages
 * send one fixed marker entry.
 */
package com.cyrifen.client.video;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

class PlaybackEventHandler implements Handler.Callback {
	final VideoPlayerView view;
	
	PlaybackEventHandler(VideoPlayerView view) {
		this.view = view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		Map<String, Object> data;
		
		switch (msg.what) {
			case VideoPlayerView.MSG_PROGRESS:
				int totalTime = msg.arg1;
				int currentTime = msg.arg2;
				
				if (view.progressCallback != null) {
					data = new HashMap<String, Object>();
					data.put("currentTime", currentTime);
					data.put("totalTime", totalTime);
					
					view.progressCallback.call(view.proxy.getKrollObject(), data);
				}
				break;
			
			case VideoPlayerView.MSG_FINISHED:
				if (view.finishedCallback != null) {
					data = new HashMap<String, Object>();
					data.put("finished", "yes..");
					view.finishedCallback.call(view.proxy.getKrollObject(), data);
				}
				break;
			
			case VideoPlayerView.MSG_ERROR:
				if (view.errorCallback != null) {
					data = new HashMap<String, Object>();
					data.put("error", "yes..");
					view.errorCallback.call(view.proxy.getKrollObject(), data);
				}
				break;
		}
		
		// Every message, including one with an unknown what code, is reported as handled.
		return true;
	}

}
