/*
 * Builds and parses timestamp-based media file names and locates folders under external storage.
 * Names use one shared pattern, and extensions are classed as video or image by exact match.
 */
package com.cyrifen.client.video;

import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MediaFileUtil {
    /**
     * Formats the epoch milliseconds in the given zone and appends a dot and the extension, giving
     * a name shaped like yyyyMMdd_HHmmss.mp4. A new SimpleDateFormat is made per call.
     */
    public static String formatTimestampName(long timestamp, TimeZone timeZone, String extension) {
        DateFormat df = new SimpleDateFormat(TIMESTAMP_PATTERN);
        df.setTimeZone(timeZone);
        return df.format(timestamp)  + "." + extension;
    }

    public static final String EXT_MP4 ="mp4";
    public static final String EXT_JPG = "jpg";
    public static final String EXT_AVI = "avi";

    /**
     * Matching is case-sensitive, so "MP4" is not a video extension; null gives false.
     */
    public static boolean isVideoExtension(String extension) {
        return EXT_MP4.equals(extension) || EXT_AVI.equals(extension);
    }

    public static boolean isImageExtension(String extension) {
        return EXT_JPG.equals(extension);
    }


    private static String TIMESTAMP_PATTERN = "yyyyMMdd_HHmmss";

    /**
     * Parses in the device's default zone, so it returns the original instant only for names
     * formatted in that zone. Text that cannot be parsed returns 0.
     */
    public static long parseTimestamp(String timestamp) {
        DateFormat df = new SimpleDateFormat(TIMESTAMP_PATTERN);
        df.setTimeZone(TimeZone.getDefault()); //The local time zone
        try {
            return df.parse(timestamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Joins the external storage root, the folder name and a trailing slash.
     */
    public static String getStorageDirPath(String folderName) {
        return Environment.getExternalStorageDirectory() +
                "/" + folderName + "/";
    }

    public static File getOrCreateDir(String folderName) {
        File dir = new File(getStorageDirPath(folderName));
        // The mkdirs result is not checked, so the File is returned whether the folder was
        // created, already existed or could not be made.
        dir.mkdirs();
        return dir;
    }
}
