package com.cyrifen.client.video;

import android.app.Activity;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Implements a view for display of a camera device.
 */
@SuppressWarnings("nls")
public class CameraViewProxy extends TiViewProxy {
	/**
	 * This key must match the one CameraProxy.createCameraView puts the camera proxy under.
	 */
	private static final String KEY_CAMERA = "camera";

	/**
	 * A read only reference to the data source for the streaming media.
	 */
	private CameraProxy camera;

	/**
	 * A read only reference to the view where the stream is displayed.
	 */
	private CameraView cameraView;

	/**
	 * A cached copy of the camera handle.
	 */
	int cachedHandle = -1;

	/**
	 * A reference to a thread used to support on-demand streaming of audio data.
	 */
	public AudioPlaybackThread audioThread;

	/**
	 * A reference to a thread used to support talk with the camera device.
	 */
	TalkAudioThread talkThread;

    /**
	 * Sleeps briefly, ignoring any interruption.
	 */
	private void sleepBriefly() {
		try {
			// An interrupt during the 100 ms sleep is swallowed, and the thread's interrupted
			// status is not restored.
			Thread.sleep(100L);
		} catch (Exception e) {
			// Do nothing
		}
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
		// The keys "code" and "description" are the same as in CameraProxy error events.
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
	 * Gets the video surface of the view behind this proxy.
	 *
	 * @return the surface, or null if the view is not available
	 */
	final VideoSurfaceView getVideoSurface() {
		// There are up to three 100 ms retries, so a caller can block about 300 ms and still get
		// null. Callers must handle a null surface.
		VideoSurfaceView surface = null;

		if (cameraView != null ) {
			surface = cameraView.getCameraSurface();
		} else {
			// The instance of the view may not be available yet if the method to get
			// it is called as soon as the view proxy is instantiated. In that case
			// several short-wait attempts are made to get it anyway before failing.
			sleepBriefly();

			if (cameraView != null ) {
				surface = cameraView.getCameraSurface();
			} else {
				sleepBriefly();

				if (cameraView != null ) {
					surface = cameraView.getCameraSurface();
				} else {
					sleepBriefly();

					if (cameraView != null ) {
						surface = cameraView.getCameraSurface();
					}
				}
			}
		}
		return surface;
	}

	/**
	 * Gets the handle for the camera.
	 */
	final int getCameraHandle() {
		// This falls back to -1 when no camera was given, because the null dereference is caught.
		int handle = -1;
		try {
			handle = camera.getFoscamHandle();
		} catch (Exception e) {
			// Falls back to -1
		}
		return handle;
	}

	/**
	 * Called when the view is created. See {@see org.appcelerator.titanium.proxy.TiViewProxy#createView(android.app.Activity)}.
	 */
	@Override
	public TiUIView createView(Activity activity) {
		// The view is kept for getVideoSurface. Until this runs, getVideoSurface waits and may
		// return null.
		cameraView = new CameraView(this, this);

		// The view fills its parent in both directions.
		TiCompositeLayout.LayoutParams layoutParams = cameraView.getLayoutParams();
		layoutParams.autoFillsHeight = true;
		layoutParams.autoFillsWidth = true;

		return cameraView;
	}

	@Override
	public void handleCreationDict(KrollDict properties) {
		// A camera value of another type makes the cast throw. The exception is swallowed and
		// camera stays null, so getCameraHandle returns -1.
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
	 * Starts the audio data stream on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void startAudioStream(KrollFunction successCallback, KrollFunction errorCallback) {
		// MODE_LISTEN plays on the music stream.
		startAudioStreamCustom(successCallback, errorCallback, AudioPlaybackThread.MODE_LISTEN);
	}

	/**
	 * Starts the audio data stream using the specified audio mode on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param audioMode a constant identifying the mode of the play back.
	 */
	public void startAudioStreamCustom(KrollFunction successCallback, KrollFunction errorCallback, int audioMode) {
		Thread thread = new Thread(new AudioStartTask(this, errorCallback, audioMode, successCallback));
		thread.start();
	}

	/**
	 * Starts the process of writing an MP4 file to local storage.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param path The relative path.
	 */
	public void startLocalRecording(KrollFunction successCallback,
			KrollFunction errorCallback,
			String path) {
        // Code 4 is reported right after the request, so the caller must call again once
        // permission is granted.
        if (!PermissionHelper.hasWriteStoragePermission()) {
			PermissionHelper.requestWriteStoragePermission();
			reportError(errorCallback, ErrorCodes.ERROR_BAD_PERMISSIONS, ErrorCodes.WRITE_STORAGE_PERMISSION_MESSAGE);
			return;
        }

		Thread thread = new Thread(new LocalRecordingStartTask(this, path, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Starts talking to the camera device on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void startTalk(KrollFunction successCallback, KrollFunction errorCallback) {
        // The same pattern applies here for the microphone permission.
        if (!PermissionHelper.hasRecordAudioPermission()) {
			PermissionHelper.requestRecordAudioPermission();
			reportError(errorCallback, ErrorCodes.ERROR_BAD_PERMISSIONS, ErrorCodes.MIC_PERMISSION_MESSAGE);
			return;
        }

		Thread thread = new Thread(new StartTalkTask(this, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Starts the video data stream capture for the default stream on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void startVideoStream(KrollFunction successCallback, KrollFunction errorCallback) {
		// The stream start runs on a worker thread, and the callbacks are invoked from it.
		Thread thread = new Thread(new VideoStreamStartTask(this, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Starts the video data stream capture for the main stream only on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void startVideoStreamMain(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new VideoStreamMainStartTask(this, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Starts the video data stream capture for the sub-stream only on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void startVideoStreamSub(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new VideoStreamSubStartTask(this, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Stops the audio data stream.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void stopAudioStream(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new AudioStopTask(this, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Ends the process of writing an MP4 file to local storage.
	 *
	 * @param successCallback A callback for success results.
     * @param updateCallback
	 * @param errorCallback A callback for error results.
	 */
	public void stopLocalRecording(KrollFunction successCallback,
			KrollFunction errorCallback,
			KrollFunction updateCallback) {
		Thread thread = new Thread(new LocalRecordingStopTask(this, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Stops talking to the camera device on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void stopTalk(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new StopTalkTask(this, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Stops the video data stream capture.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void stopVideoStream(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new VideoStreamStopTask(this, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Updates the video data stream preview on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void updatePreview(KrollFunction successCallback, KrollFunction errorCallback) {
	    Thread thread = new Thread(new VideoPreviewUpdateTask(this, successCallback, errorCallback));
		thread.start();
	}
}
