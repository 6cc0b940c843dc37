/*
 * Checks and requests the runtime permissions for recording audio and for reading or writing
 * external storage. Below API 23 permissions are granted at install, so every check returns true
 * and every request does nothing. Requests go to the current Titanium activity and return at once;
 * the outcome is delivered to that activity, not back to these methods, so callers must check
 * again later.
 */
package com.cyrifen.client.video;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

import org.appcelerator.titanium.TiApplication;

public class PermissionHelper {
    /**
     * Request codes that tell the three permission requests apart when the activity receives the
     * result.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_READ_STORAGE = 2;
    private static final int REQUEST_WRITE_STORAGE = 3;

    /**
     * Uses the Titanium application's context, so it works without any activity in front.
     */
    public static Context getAppContext() {
        return TiApplication.getInstance().getApplicationContext();
    }

    public static boolean hasRecordAudioPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PERMISSION_GRANTED == getAppContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasReadStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PERMISSION_GRANTED == getAppContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWriteStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PERMISSION_GRANTED == getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    public static void requestRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Fails with an exception if there is no current activity; that failure is
                // swallowed and nothing is asked.
                getCurrentActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            } catch(Exception e) {
                // Request failures are ignored
            }
        }
    }

    public static void requestReadStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                getCurrentActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
            } catch(Exception e) {
                // Request failures are ignored
            }
        }
    }

    public static void requestWriteStoragePermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                getCurrentActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            } catch(Exception e) {
                // Request failures are ignored
            }
        }
    }

    private static Activity getCurrentActivity() {
        return TiApplication.getAppCurrentActivity();
    }

    /**
     * Static, so one AudioRecord reference is shared across the process; it starts null.
     */
    public static AudioRecord audioRecord = null;
}
