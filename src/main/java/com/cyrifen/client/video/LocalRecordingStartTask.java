package com.cyrifen.client.video;

import android.media.MediaScannerConnection;

import com.fos.sdk.FosSdkJNI;

import java.io.File;
import java.util.TimeZone;

import org.appcelerator.kroll.KrollFunction;

/**
 * Asynchronously requests the start of a local recording from the camera array.
 */
class LocalRecordingStartTask implements Runnable {
    final CameraViewProxy view;
    final String path;
    final KrollFunction errorCallback;
    final KrollFunction successCallback;

    LocalRecordingStartTask(CameraViewProxy video, String path, KrollFunction errorCallback,
            KrollFunction successCallback) {
        super();
        this.view = video;
        this.path = path;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        // The check runs on the worker thread, so even this error reaches the callback from that
        // thread. Code 30 matches takeLocalSnapshot.
        if (path == null || path.isEmpty()) {
            view.reportError(errorCallback, 30, SdkHelper.getResultMessage(30));
            return;
        }

        try {
            // The directory is created if needed. The name comes from the current time in the
            // default time zone, with an "mp4" extension.
            File directory = MediaFileUtil.getOrCreateDir(path);
            String fileName = MediaFileUtil.formatTimestampName(System.currentTimeMillis(),
                    TimeZone.getDefault(), MediaFileUtil.EXT_MP4);
            File file = new File(directory, fileName);
            // Create a new empty file at the path specified
            if (file.exists() || file.createNewFile()) {
                // An existing file of the same name is reused as the recording target.
                String filePath = file.getAbsolutePath();

                // Current video stream data is recorded to the given path. A nonzero result is an
                // SDK code, passed on with its message.
                int result = FosSdkJNI.StartRecord(view.getCameraHandle(), 1, filePath);
                if (result != 0) {
                    view.reportError(errorCallback, result, SdkHelper.getResultMessage(result));
                    return;
                }
                // Add the file to the media scanner feed
                android.media.MediaScannerConnection.scanFile(
                        PermissionHelper.getAppContext(),
                        new String[] { file.toString() }, null,
                        new RecordingScanListener(this));
                // Send an "OK" result back.
                view.reportSuccess(successCallback);
            } else {
                view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN,
                        "Could not create file. Check storage settings.");
                return;
            }
        } catch (Exception e) {
            // Any exception, not only IOException, is reported as code 8 with its message.
            view.reportError(errorCallback, ErrorCodes.ERROR_UNKNOWN,
                    e.getMessage());
        }
    }
}
