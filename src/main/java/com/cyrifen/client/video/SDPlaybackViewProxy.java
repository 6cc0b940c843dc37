package com.cyrifen.client.video;

import android.app.Activity;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Implements a view proxy for playback of recordings stored on the SD card
 * of a camera device.
 */
@SuppressWarnings("nls")
public class SDPlaybackViewProxy extends TiViewProxy {
	private static final String KEY_FOSCAM_HANDLE = "foscamHandle";

	/**
	 * Index of the next instance to be created. It begins at 1 for the first object
	 * created in a single process runtime and increments by 1 with each successive
	 * instance.
	 */
    private static int instanceCounter = 1;

    /**
	 * Name of a property whose value is the camera proxy that supplies the
	 * video for playback.
	 */
	private static final String KEY_CAMERA = "camera";

	/**
	 * A read only reference to the data source for the streaming media.
	 */
	private CameraProxy camera;

	/**
	 * A read only reference to the view where the stream is displayed.
	 */
	private PlaybackView playbackView;

	/**
	 * Playback handle; -1 when not set.
	 */
	int handle = -1;

	/**
	 * Result of the last OpenPBVideo call, which OpenPlaybackTask stores.
	 */
	int openResult = -1;

	/**
	 * A short value derived from the current time.
	 */
	private final int timeSeed = (int)System.currentTimeMillis() % 100000;

	/**
	 * The sequence number of this instance.
	 */
	@SuppressWarnings("unused")
	private final int instanceId = instanceCounter++;

	/**
	 * A unique name by which the proxy can be identified.
	 */
	@SuppressWarnings("unused")
	private final String name = "SDVideoPlayerProxy-" + instanceId;

	/**
	 * Gets the player view behind this view.
	 *
	 * @return a view object capable of playing back streaming video data
	 */
	final VideoPlayerView getPlayerView() {
		// This throws NullPointerException until createView has set playbackView. The pause,
		// resume and stop methods report that as code 8.
		return playbackView.getPlayerView();
	}
	/**
	 * Sends an "OK" result to the callback.
	 *
	 * @param callback A callback for success results.
	 */
	final void reportSuccess(KrollFunction callback) {
		// Nothing is sent when the callback is null.
		reportResult(callback, "OK");
	}

	/**
	 * Sends an error code and description to the callback, if there is one.
	 *
	 * @param callback A callback for error results.
	 */
	final void reportError(KrollFunction callback, int code, String description) {
		// The keys "code" and "description" match those in the other proxies' error events.
		if (callback !=  null) {
			HashMap<String,Object> event = new HashMap<String,Object>();
			event.put("code", code);
			event.put("description", description);
	        callback.call(getKrollObject(), event);
		}
    }

    /**
	 * Sends a result with the specified value to the callback.
	 *
     * @param message
     * @param callback A callback for success results.
     */
	private void reportResult(KrollFunction callback, String message) {
		HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("result", message);
    	sendResult(callback, event);
    }

    /**
     * Sends the given event to the callback, if there is one.
     *
     * @param callback
     * @param event
     */
	private void sendResult(KrollFunction callback, HashMap<String, Object> event) {
		if (callback !=  null) {
			callback.call(getKrollObject(), event);
		}
    }

    /**
	 * Gets the handle for the camera.
	 */
	final int getCameraHandle() {
		// Unlike CameraViewProxy, there is no fallback here. With no camera set, this throws
		// NullPointerException.
		return camera.getFoscamHandle();
	}

	/**
	 * Called when the view is created. See {@see org.appcelerator.titanium.proxy.TiViewProxy#createView(android.app.Activity)}.
	 */
	@Override
	public TiUIView createView(Activity activity) {
		// This is kept for getPlayerView. Playback calls made before this runs fail with code 8.
		playbackView = new PlaybackView(this, this);

		// The view fills its parent in both directions.
		TiCompositeLayout.LayoutParams layoutParams = playbackView.getLayoutParams();
		layoutParams.autoFillsHeight = true;
		layoutParams.autoFillsWidth = true;

		return playbackView;
	}

	@Override
	public void handleCreationDict(KrollDict properties) {
		// A camera value of another type makes the cast throw. Camera then stays null, and
		// getCameraHandle throws.
		super.handleCreationDict(properties);

		try {
			if (properties.containsKey(KEY_CAMERA)) {
				camera = (CameraProxy)properties.get(KEY_CAMERA);
			}
		} catch (Exception e) {
			// A camera value of another type is ignored.
		}
	}

	/**
	 * Pauses the SD video stream playback.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void pauseSDPlaybackStream(KrollFunction successCallback, KrollFunction errorCallback) {
		try {
			// This runs on the caller's thread. The outcome arrives through PlaybackPauseCallback.
			// Only an exception thrown while issuing the pause is reported here.
			getPlayerView().pause(new PlaybackPauseCallback(this, successCallback, errorCallback));
		} catch(Exception e ) {
			reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
		}
	}

	/**
	 * Resumes the SD video stream playback.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void resumeSDPlaybackStream(KrollFunction successCallback, KrollFunction errorCallback) {
		try {
			// As with pause, the outcome arrives through PlaybackResumeCallback.
			getPlayerView().resume(new PlaybackResumeCallback(this, successCallback, errorCallback));
		} catch(Exception e ) {
			reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
		}
	}

	/**
	 * Seeks the SD video playback stream to the time specified on a thread.
	 *
	 * @param time The time the video playback should jump to.
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void seekSDPlaybackStream(KrollFunction successCallback, KrollFunction errorCallback, int time) {
		// Seeking runs on a worker thread, and the callbacks are invoked from it.
		Thread thread = new Thread(new SeekPlaybackTask(this, time, successCallback, errorCallback));
		thread.start();
	}

    /**
	 * Starts the SD video playback stream on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
     * @param finishedCallback
     * @param playbackErrorCallback
     * @param progressCallback
     * @param fileName
	 */
	public void startSDPlaybackStream(KrollFunction successCallback,
			KrollFunction errorCallback,
			KrollFunction finishedCallback,
			KrollFunction playbackErrorCallback,
			KrollFunction progressCallback,
			String fileName) {
		// Opening the file runs on a worker thread. The finished, playback error and progress callbacks go to
		// the task along with the result callbacks.
		Thread thread = new Thread(new OpenPlaybackTask(this, fileName, finishedCallback, playbackErrorCallback, progressCallback, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Stops the SD video stream playback.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void stopSDPlaybackStream(KrollFunction successCallback, KrollFunction errorCallback) {
		try {
			// A missing player view counts as already stopped and reports success. A missing
			// playback view instead throws, and that is reported as code 8.
			if (getPlayerView() == null) {
				reportSuccess(successCallback);
			} else {
				getPlayerView().close(new PlaybackCloseCallback(this, successCallback, errorCallback));
			}
		} catch(Exception e ) {
			reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
		}
	}
}
