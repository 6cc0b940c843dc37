/*
 * Cancels a running recording download by sending FTP ABOR on the client that FtpDownloadTask
 * keeps on the proxy. It shares that `ftpClient` field with the download task, and clearing the
 * field is how the download learns that it was cut.
 */
package com.cyrifen.client.video;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.appcelerator.kroll.KrollFunction;

class DownloadAbortTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;

    DownloadAbortTask(CameraProxy proxy, KrollFunction successCallback, KrollFunction errorCallback){
        this.proxy = proxy;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        FTPClient ftpClient = this.proxy.ftpClient;
        // With no client on the proxy there is no download to stop, and neither callback is
        // called.
        if(ftpClient != null) {
            // Taken from the download first, so that FtpDownloadTask does not report the cut file as saved.
            this.proxy.ftpClient = null;
            try {
                // A running transfer is answered 426 before the abort's own 226; the download reads the other one.
                int reply = ftpClient.abor();
                // Both a 2xx completion reply and the 426 transfer-aborted reply count as a
                // successful abort.
                boolean result = FTPReply.isPositiveCompletion(reply) || reply == FTPReply.TRANSFER_ABORTED;
                if (result) {
                    this.proxy.reportSuccess(this.successCallback);
                } else {
                    this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_FAILED, "Could not abort download");
                }
            } catch (Exception e) {
                this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_FAILED, "Could not abort download: " + e.toString());
            }
        }
    }
}
