package com.cyrifen.client.video;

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
        if(this.proxy.ftpClient != null) {
            try {
                boolean result = this.proxy.ftpClient.abort();
                if (result) {
                    this.proxy.reportSuccess(this.successCallback);
                } else {
                    this.proxy.reportError(this.errorCallback, 1, "Could not abort download");
                }
            } catch (Exception e) {
                this.proxy.reportError(this.errorCallback, 1, "Could not abort download: " + e.toString());
            } finally {
                this.proxy.ftpClient = null;
            }
        }
    }
}
