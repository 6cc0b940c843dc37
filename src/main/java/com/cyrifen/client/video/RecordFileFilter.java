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
    public boolean accept(File file, String s) {
        // Obtain date and time of recording from file name.
        long fileName = MediaFileUtil.parseTimestamp(s);
        // Check if the file falls between the provided time span.
        return fileName >= startMillis && fileName <= endMillis;
    }
}
