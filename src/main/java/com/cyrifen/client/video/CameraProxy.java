package com.cyrifen.client.video;

import android.media.MediaScannerConnection;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.VideoStreamParam;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;

/**
 * Implements a proxy for connection to a camera.
 */
@SuppressWarnings("nls")
public class CameraProxy extends KrollProxy {
	/**
	 * Name of a property whose numeric value is the connection type.
	 */
	private static final String KEY_TYPE = "type";
	/**
	 * Name of a property whose value is a String containing a unique ID of the camera.
	 */
	private static final String KEY_UID = "uid";
	/**
	 * Name of a property whose String value is a name identifying the user of the camera.
	 */
	private static final String KEY_USER = "user";
	/**
	 * Name of a property whose value is a String containing the password of the camera.
	 */
	private static final String KEY_PASSWORD = "password";

	/**
	 * Value used to zoom in the camera.
	 */
	private static final int ZOOM_IN = 0;
	/**
	 * Value used to zoom out the camera.
	 */
	private static final int ZOOM_OUT = 1;
	/**
	 * Value used to stop zooming the camera.
	 */
	private static final int ZOOM_STOP = 2;

    private static final int POLL_DELAY_MS = 200;

    /**
     * Value indicating upward movement of the camera.
     */
    private static final int PTZ_UP = 0;
    /**
     * Value indicating movement for the camera to the left.
     */
    private static final int PTZ_LEFT = 2;
    /**
     * Value indicating downward movement of the camera array.
     */
    private static final int PTZ_DOWN = 1;
    /**
     * Value indicating rightward movement of the camera array.
     */
    private static final int PTZ_RIGHT = 3;

    static final int DEFAULT_FTP_PORT = 50021;

    /**
     * Index of the instance being created to help track the number of connections. It
     * begins 0 for the first object created in a single process runtime and increments
     * by 1 with each successive instance.
     */
    private static int instanceCounter = 0;

    /**
     * Unique ID of the camera, taken from the creation properties.
     */
    String uid;

    /**
     * Value of the user name to authenticate to the camera.
     */
    String user;

    /**
     * Value of the password used to authenticate to the camera.
     */
    String password;

	private final String defaultName = "";

	private final int defaultHttpPort = 88;
	/**
	 * Connection type used when none is given in the creation properties.
	 */
	private final int defaultProtocol = 0;

    /**
     * Type of the connection requested to the camera, taken from the creation
     * properties.
     */
    private int connectionType;

    /**
     * An FTP client object for file access.
     */
    FTPClient ftpClient;

    /**
     * Handle of the camera connection; -1 when not connected.
     */
    int foscamHandle = -1;

    /**
     * Session handle; -1 when not set.
     */
    int sessionHandle = -1;

    /**
     * Result of the last Login call; CameraLoginTask reports it when it is not 0.
     */
    int loginCode = -1;

    /**
     * Flag that indicates whether the proxy is already polling for events.
     */
    boolean eventPolling = false;

    /**
     * A unique name by which the proxy can be identified.
     */
    private final String instanceName;

    /**
     * Constructs a new instance with a unique name.
     */
    public CameraProxy() {
        super();
        // The post-increment names the first instance "CameraConnectionProxy-0", the second
        // "CameraConnectionProxy-1", and so on for the life of the process.
        instanceName = "CameraConnectionProxy-" + instanceCounter++;
    }

    /**
	 * Stops polling the camera interface for the device event states.
	 */
	private void stopEventPolling() {
		// Clearing the flag is the only stop signal here. The polling thread is neither joined nor
		// interrupted, and a later startEventPolling call may start a new one.
		if (eventPolling) {
			eventPolling = false;
		}
	}

	/**
	 * Notifies listeners that the record state of the communicating camera device
	 * has changed.
	 *
	 * @param recordState The record state of the device.
	 */
	void fireRecordStateChange(int recordState) {
		// Script listeners match on the event name "recordStateChange" and the key "recordState",
		// so renaming either one breaks them.
		KrollDict properties = new KrollDict();
		properties.put("recordState", recordState);

		CameraProxy.this.fireEvent("recordStateChange", properties);
	}

    /**
     * Runs a zoom command on a worker thread.
     *
     * @param direction the zoom command
     * @param successCallback A callback for success results.
     * @param errorCallback A callback for error results.
     */
	private void ptzZoom(int direction, KrollFunction successCallback, KrollFunction errorCallback) {
        // Each call gets its own thread. Two quick calls, such as zoom in and then zoom stop, are
        // not guaranteed to reach the camera in call order.
        Thread thread = new Thread(new PtzZoomTask(this, direction, successCallback, errorCallback));
        thread.start();
	}

	/**
	 * Sends an "OK" result to the callback.
	 *
	 * @param callback A callback for success results.
	 */
	void reportSuccess(KrollFunction callback) {
		// Nothing is sent when the callback is null, because sendResult checks for it.
		reportResult(callback, "OK");
	}

	/**
	 * Sends an error code and description to the callback, if there is one.
	 *
	 * @param callback A callback for error results.
	 */
	void reportError(KrollFunction callback, int code, String description) {
		// Error events carry the keys "code" and "description", while results use the key
		// "result".
		if (callback != null) {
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
	void reportResult(KrollFunction callback, String message) {
		HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("result", message);
    	sendResult(callback, event);
    }

    /**
	 * Sends the given event to the callback without checking it for null.
	 *
     * @param callback
     * @param event
     */
	void invokeCallback(KrollFunction callback, HashMap<String, Object> event) {
        // Unlike sendResult, this has no null check, so a null callback throws
        // NullPointerException.
        callback.call(getKrollObject(), event);
    }

    /**
     * Applies the video stream parameters on a worker thread.
     *
     * @param successCallback A callback for success results.
     * @param errorCallback A callback for error results.
     * @param videoStreamParam the parameters to apply
     */
    private void startStreamSet(KrollFunction successCallback,
                 				KrollFunction errorCallback,
                 				VideoStreamParam videoStreamParam) {
        // The callbacks are invoked from the worker thread, not from the caller's thread.
        Thread thread = new Thread(new VideoStreamSetTask(this, errorCallback, videoStreamParam, successCallback));
        thread.start();
    }

    /**
	 * Returns the leading part of the value made of letters, digits, '-' and '_'.
	 *
	 * @param value
	 */
	static String extractValidPrefix(String value) {
		// The scan starts at the first character and stops at the first one that is not an ASCII
		// letter, digit, '-' or '_'. For example, "cam_01.mp4" gives "cam_01" and ".mp4" gives an
		// empty string. A null value throws NullPointerException.
		int i = 0;
		while (i < value.length()) {
			char ch = value.charAt(i);
			if (ch == '-' || ch == '_' || ('a' <= ch && ch <= 'z') ||  ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9')) {
				i++;
			} else {
				break;
			}
		}
		return value.substring(0, i);
	}

    /**
     * Starts polling for events on a daemon thread, unless already polling.
     */
    final void startEventPolling() {
        // The flag is set before the thread starts, so a repeat call made while polling returns
        // without starting a second poller.
        if (!eventPolling) {
            eventPolling = true;
            Thread thread = new Thread(new EventPollTask(this));
            // A daemon thread does not keep the process alive when it is the only thread left
            // running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
	 * Executes the given PTZ command on a worker thread.
	 *
	 * @param command A command code.
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	private void ptzCommand(int command,
								   KrollFunction successCallback,
								   KrollFunction errorCallback) {
		Thread thread = new Thread(new PtzCommandTask(this, command, successCallback, errorCallback));
		thread.start();
	}

    /**
	 * Sends the given event to the callback, if there is one.
	 *
     * @param callback A callback for success results.
	 */
	final void sendResult(KrollFunction callback, HashMap<String,Object> event) {
        if (callback != null) {
            callback.call(getKrollObject(), event);
        }
    }

	/**
	 * Cancels a FTP download of the SD card.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void cancelDownloadSDRecording(KrollFunction successCallback, KrollFunction errorCallback) {
		// Cancellation runs on its own thread, separate from the thread doing the download.
		Thread thread = new Thread(new DownloadAbortTask(this, successCallback, errorCallback));
        thread.start();
	}

	/**
	 * Connects to the camera on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void connect(KrollFunction successCallback, KrollFunction errorCallback) {
		// This returns at once. The outcome is reported only through the callbacks, from the
		// worker thread.
		Thread thread = new Thread(new CameraLoginTask(this, successCallback, errorCallback));
		thread.start();
	}

	/**
	 * Instantiates a new view proxy to place a connected camera into a view.
	 *
	 */
	public CameraViewProxy createCameraView() {
		// The new view receives this proxy under "camera", which its handleCreationDict reads. Any
		// exception during creation yields null rather than a partly set up view.
		CameraViewProxy view = null;
		try {
			view = new CameraViewProxy();
			// Creates a properties dictionary that is passed to the handleCreationDict(...) method of the view proxy.
			KrollDict properties = new KrollDict();
			properties.put("camera", this);
			view.handleCreationDict(properties);
		} catch(Exception e) {
			view =  null;
		}
		return view;
	}

	/**
	 * Instantiates a new view proxy to play back SD card recordings of the camera.
	 *
	 */
	public SDPlaybackViewProxy createSDPlaybackView() {
		// This works the same way as createCameraView, and also returns null when creation fails.
		SDPlaybackViewProxy view = null;
		try {
			view = new SDPlaybackViewProxy();
			// Creates a properties dictionary that is passed to the handleCreationDict(...) method of the view proxy.
			KrollDict properties = new KrollDict();
			properties.put("camera", this);
			view.handleCreationDict(properties);
		} catch(Exception e) {
			view =  null;
		}
		return view;
	}

	/**
	 * Disconnects from the camera and releases its handle.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void disconnect(KrollFunction successCallback, KrollFunction errorCallback) {
		// This runs on the caller's thread. Polling is flagged off first, then logout, cancelling
		// pending commands and release follow in that order. Success is reported whatever the SDK
		// calls return.
		stopEventPolling();

		FosSdkJNI.Logout(foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS);
		FosSdkJNI.CancelAllNetCmd(foscamHandle);
		FosSdkJNI.Release(foscamHandle);
		// The handle is reset after Release, so getFoscamHandle returns -1 once the handle is
		// gone.
		foscamHandle = -1;

		reportSuccess(successCallback);
	}

	/**
	 * Downloads a recording from the SD card on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param progressCallback A callback for progress events.
	 * @param albumName The local folder the recording is saved in.
	 * @param recordingFileName The file name of the recording on the SD card.
	 */
	public void downloadSDRecording(KrollFunction successCallback,
								KrollFunction errorCallback,
								KrollFunction progressCallback,
								String albumName,
								String recordingFileName
	) {
		Thread thread = new Thread(new FtpDownloadTask(this, errorCallback, albumName, recordingFileName, progressCallback, successCallback));
        thread.start();
	}

    /**
	 * Obtain the camera features.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void getCameraFeatures(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new DeviceInfoTask(this, errorCallback, successCallback));
	    thread.start();
	}

	/**
	 * Obtains the current day/night mode of the camera on a thread.
	 *
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void getDayNightMode(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new DayNightModeQueryTask(this, errorCallback, successCallback));
		thread.start();
	}

    /**
	 * Gets the resource handle for the camera.
	 */
	public int getFoscamHandle() {
		// The value is -1 from construction until a handle is set, and again after disconnect.
		return foscamHandle;
	}

	/**
	 * Gets a list of local media files in the named folder whose dates fall within
	 * the given range.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param folder The name of the folder to list.
	 * @param beginDate Begin date of the range.
	 * @param endDate End date of the range.
	 */
	public void getLocalMediaBetweenDates(KrollFunction successCallback,
											     					 KrollFunction errorCallback,
											     					 String folder,
											     					 long beginDate,
											     					 long endDate) {
        // Code 4 is reported right after the permission request, so the caller has to call again
        // once permission is granted.
        if (!PermissionHelper.hasReadStoragePermission()) {
			PermissionHelper.requestReadStoragePermission();
			reportError(errorCallback, ErrorCodes.ERROR_BAD_PERMISSIONS, ErrorCodes.READ_STORAGE_PERMISSION_MESSAGE);
			return;
        }

		try {
			// If the path exists but is not a directory, code 8 is reported.
			File directory = MediaFileUtil.getOrCreateDir(folder);

			if (directory.isDirectory()) {
				// File.listFiles returns null on an I/O error. The exception that follows is
				// reported as code 8.
				File[] files = directory.listFiles(new RecordFileFilter(this, beginDate, endDate));

				KrollDict[] fileList = new KrollDict[files.length];
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					long dateTime = MediaFileUtil.parseTimestamp(fileName);
					// This takes the text after the last dot, so "clip.mp4" gives "mp4". A name
					// with no dot gives the whole name, because lastIndexOf returns -1 and -1 + 1
					// = 0.
					String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

					// Build a data object for a media file from the local file system
					KrollDict property = new KrollDict();
					property.put("fileName", files[i].getName());
					property.put("url", files[i].toURI().toString());
					property.put("dateTime", dateTime);
					// Files that are neither video nor image are also reported as "photo".
					if (MediaFileUtil.isVideoExtension(extension)) {
						property.put("mediaType", "video");
					} else if (MediaFileUtil.isImageExtension(extension)) {
						property.put("mediaType", "photo");
					} else {
						property.put("mediaType", "photo");
					}
					fileList[i] = property;
				}

				KrollDict result = new KrollDict();
				result.put("localMedias", fileList);

		        sendResult(successCallback, result);
			} else {
				reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, "Could not read folder. Check storage settings.");
			}
		} catch(Exception e) {
			// Any exception becomes code 8 with its message, which may be null.
			reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, e.getMessage());
		}
		return;
	}

	/**
	 * Obtains the current mirror and flip settings of the camera on a thread.
	 *
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void getMirrorAndFlip(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new MirrorFlipQueryTask(this, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Gets a list of SD media files from the SD card over a date range.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param beginDate Begin date of the range.
	 * @param endDate End date of the range.
	 */
	public void getSDRecordings(KrollFunction successCallback,
									  KrollFunction errorCallback,
									  long beginDate,
									  long endDate) {
		// This delegates with a null progress callback.
		getSDRecordings(successCallback, errorCallback, null, beginDate, endDate);
	}

	/**
	 * Gets a list of SD media files from the SD card over a date range.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param progressCallback A callback for progress events.
	 * @param beginDate Begin date of the range.
	 * @param endDate End date of the range.
	 */
	public void getSDRecordings(KrollFunction successCallback,
									  KrollFunction errorCallback,
									  KrollFunction progressCallback,
									  long beginDate,
									  long endDate) {
		Thread thread = new Thread(new RecordListTask(this, beginDate, endDate, errorCallback, progressCallback, successCallback));
		thread.start();
	    }

	/**
	 * Obtains the current video quality settings of the camera on a thread.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void getVideoQualitySetting(KrollFunction successCallback, KrollFunction errorCallback) {
		Thread thread = new Thread(new VideoQualityQueryTask(this, errorCallback, successCallback));
		thread.start();
	}

    /**
     * Absent keys leave uid, user and password null. An absent type falls back to defaultProtocol,
     * which is 0.
     */
    @Override
    public void handleCreationDict(KrollDict properties) {
        super.handleCreationDict(properties);

        if (properties.containsKey(KEY_UID)) {
            uid = properties.getString(KEY_UID);
        }
        if (properties.containsKey(KEY_USER)) {
            user = properties.getString(KEY_USER);
        }
        if (properties.containsKey(KEY_PASSWORD)) {
            password = properties.getString(KEY_PASSWORD);
        }
        if (properties.containsKey(KEY_TYPE)) {
            connectionType = properties.getInt(KEY_TYPE);
        } else {
        	connectionType = defaultProtocol;
        }
    }

    /**
	 * Moves the camera array down at the current speed.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzDown(KrollFunction successCallback, KrollFunction errorCallback) {
        // The direction codes are UP 0, DOWN 1, LEFT 2 and RIGHT 3, which is not the order they
        // are declared in.
        ptzCommand(PTZ_DOWN, successCallback, errorCallback);
    }

	/**
	 * Moves the camera array left at the current speed.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzLeft(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzCommand(PTZ_LEFT, successCallback, errorCallback);
    }

	/**
	 * Moves the camera array right at the current speed.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzRight(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzCommand(PTZ_RIGHT, successCallback, errorCallback);
    }

	/**
	 * Stops all movement of the camera array.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzStop(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzCommand(SdkHelper.PTZ_STOP, successCallback, errorCallback);
    }

	/**
	 * Moves the camera array up at the current speed.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzUp(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzCommand(PTZ_UP, successCallback, errorCallback);
	}

	/**
	 * Zooms in the camera at the current speed.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzZoomIn(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzZoom(ZOOM_IN, successCallback, errorCallback);
	}

	/**
	 * Zooms out the camera at the current speed.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzZoomOut(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzZoom(ZOOM_OUT, successCallback, errorCallback);
	}

	/**
	 * Stops zooming the camera.
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 */
	public void ptzZoomStop(KrollFunction successCallback, KrollFunction errorCallback) {
        ptzZoom(ZOOM_STOP, successCallback, errorCallback);
	}

	/**
	 * Sets the day/night mode of the camera on a thread.
	 *
	 * @param mode the day/night mode to set
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void setDayNightMode(KrollFunction successCallback, KrollFunction errorCallback, int mode) {
		Thread thread = new Thread(new DayNightModeSetTask(this, mode, errorCallback, successCallback));
		thread.start();
	}

    /**
	 * Sets the horizontal mirror setting of the camera to the value specified on a thread.
	 *
	 * @param enable a flag to enable or disable
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void setMirroredHorizontal(KrollFunction successCallback, KrollFunction errorCallback, boolean enable) {
		Thread thread = new Thread(new MirroredHorizontalSetTask(this, enable, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Sets the vertical mirror setting of the camera to the value specified on a thread.
	 *
	 * @param enable a flag to enable or disable
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void setMirroredVertical(KrollFunction successCallback, KrollFunction errorCallback, boolean enable) {
		Thread thread = new Thread(new MirroredVerticalSetTask(this, enable, errorCallback, successCallback));
		thread.start();
	}

	/**
	 * Sets the video quality parameters for stream type 3 on a thread.
	 *
	 * @param bitRate: video bit rate
	 * @param frameRate: frame rate of the video stream
	 * @param GOP: Group of pictures
	 * @param resolution
	 * @param isVBR: Constant or variable bit rate flag.
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void setVideoQuality(KrollFunction successCallback, KrollFunction errorCallback,
								int bitRate, int frameRate, int GOP, int resolution, int isVBR) {
		VideoStreamParam videoStreamParam = new VideoStreamParam();
		videoStreamParam.bitRate = bitRate;
		videoStreamParam.frameRate = frameRate;
		videoStreamParam.GOP = GOP;
		videoStreamParam.resolution = resolution;
		videoStreamParam.isVBR = isVBR;
		// setVideoQuality and setVideoQualitySetting both write stream type 3.
		videoStreamParam.streamType = SdkHelper.STREAM_TYPE_FOURTH;
		startStreamSet(successCallback, errorCallback, videoStreamParam);
	}

	/**
	 * Sets the video quality setting of the camera on a thread.
	 *
	 * @param qualityRank the quality setting to store
	 * @param successCallback a callback for success results
	 * @param errorCallback a callback for error results
	 */
	public void setVideoQualitySetting(KrollFunction successCallback, KrollFunction errorCallback, int qualityRank) {
		startStreamSet(successCallback, errorCallback, SdkHelper.createStreamParam(qualityRank, SdkHelper.STREAM_TYPE_FOURTH));
	}

	/**
	 * Saves a snapshot to the given path
	 *
	 * @param successCallback A callback for success results.
	 * @param errorCallback A callback for error results.
	 * @param localPath The relative path.
	 */
	public void takeLocalSnapshot(KrollFunction successCallback, KrollFunction errorCallback, String localPath) {
        if (!PermissionHelper.hasWriteStoragePermission()) {
			PermissionHelper.requestWriteStoragePermission();
			reportError(errorCallback, ErrorCodes.ERROR_BAD_PERMISSIONS, ErrorCodes.WRITE_STORAGE_PERMISSION_MESSAGE);
			return;
        }

		// Verify the path.
		if (localPath == null || localPath.isEmpty()) {
			// Code 30 is reported with the SDK text for that code, as LocalRecordingStartTask does
			// for the same check.
			reportError(errorCallback, 30, SdkHelper.getResultMessage(30));
			return;
		}

		try {
			File directory = MediaFileUtil.getOrCreateDir(localPath);
			// The name comes from the current time in the default time zone, with a "jpg"
			// extension.
			String fileName = MediaFileUtil.formatTimestampName(System.currentTimeMillis(), TimeZone.getDefault(), MediaFileUtil.EXT_JPG);
			// An existing file of the same name is reused rather than treated as an error.
			File file = new File(directory, fileName);
			// Create a new empty file at the path specified
			if (file.exists() || file.createNewFile()) {
				String path = file.getAbsolutePath();

				// Current video stream data is captured and written as a file to the
				// given path.
				int result = FosSdkJNI.NetSnapPicture(foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, path);
				// A nonzero result is an SDK code, passed on with its message.
				if (result != 0) {
					reportError(errorCallback, result, SdkHelper.getResultMessage(result));
				} else {
					// Add the file to the media scanner feed
					android.media.MediaScannerConnection.scanFile(PermissionHelper.getAppContext(), new String[]{file.toString()}, null, new MediaScanNoOpListener(this));
					// Send an "OK" result back.
					reportSuccess(successCallback);
				}
				// This return means the file-creation error below is reached only when the file
				// neither existed nor could be created.
				return;
			}
			reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, "Could not create file. Check storage settings.");
		} catch(IOException e) {
			// Only IOException is caught. Other exceptions from the directory or SDK calls
			// propagate to the caller.
			reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN, "Could not create file. Check storage settings.");
		}
	}
}
