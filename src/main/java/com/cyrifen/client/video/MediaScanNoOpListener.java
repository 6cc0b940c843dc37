/*
 * Scan-completion listener that ignores the result; the proxy it holds is its only state.
 */
package com.cyrifen.client.video;

import android.media.MediaScannerConnection;
import android.net.Uri;

// Listener passed when scanning files; nothing to do on completion.
class MediaScanNoOpListener implements MediaScannerConnection.OnScanCompletedListener {
    final CameraProxy proxy;

    MediaScanNoOpListener(CameraProxy proxy){
        this.proxy = proxy;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Do nothing.
    }
}
