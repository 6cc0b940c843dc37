package com.cyrifen.client.video;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Defines a listener for local recording scan responses that does nothing.
 */
class RecordingScanListener implements
        MediaScannerConnection.OnScanCompletedListener {
    @SuppressWarnings("unused")
    final LocalRecordingStartTask task;

    RecordingScanListener(LocalRecordingStartTask task) {
        super();
        this.task = task;
    }

    /**
     * Scan completion is ignored. The scan is requested only so the recording enters the media
     * store.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
    }
}
