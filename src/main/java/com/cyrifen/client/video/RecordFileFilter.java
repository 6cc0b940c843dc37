/*
 * Filename filter that keeps files whose name-encoded timestamp lies between the start and end
 * millis. Both ends count as inside the range.
 */
package com.cyrifen.client.video;

import java.io.File;
import java.io.FilenameFilter;

class RecordFileFilter implements FilenameFilter {
    final CameraProxy proxy;
    final long startMillis;
    final long endMillis;

    RecordFileFilter(CameraProxy proxy, long startMillis, long endMillis){
        this.proxy = proxy;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Obtain date and time of recording from file name.
        long fileTime = MediaFileUtil.parseTimestamp(name);
        // Check if the file falls between the provided time span.
        return fileTime >= startMillis && fileTime <= endMillis;
    }
}
