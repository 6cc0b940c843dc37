/*
 * Downloads one SD-card recording from the camera to a local album over FTP. First it asks the
 * camera, through a CGI command, to start its FTP server. Then it reads the camera's IP, and the
 * product name and MAC that build the remote path, retrying each SDK step once after 2050 ms. It
 * stores the live FTPClient on the proxy so DownloadAbortTask can abort it. A clean or cut
 * transfer is detected through that shared field, and every failure path deletes the local file
 * and reports through the error callback.
 */
package com.cyrifen.client.video;

import android.media.MediaScannerConnection;

import com.fos.sdk.DevInfo;
import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.IPInfo;
import com.fos.sdk.StrData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;

class FtpDownloadTask implements Runnable {
    final CameraProxy proxy;
    final String recordingFileName;
    final KrollFunction successCallback;
    final KrollFunction errorCallback;
    final String albumName;
    final KrollFunction progressCallback;


    FtpDownloadTask(CameraProxy proxy, KrollFunction errorCallback, String albumName, String recordingFileName, KrollFunction progressCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.errorCallback = errorCallback;
        this.albumName = albumName;
        this.recordingFileName = recordingFileName;
        this.progressCallback = progressCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        try
        {
            // Without write permission, the request is started and the error is reported at once;
            // the download is not retried later.
            if (!PermissionHelper.hasWriteStoragePermission()) {
                PermissionHelper.requestWriteStoragePermission();
                this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_BAD_PERMISSIONS, ErrorCodes.WRITE_STORAGE_PERMISSION_MESSAGE);
                return;
            }

            // A missing or empty album name is rejected with result code 30 before any camera
            // call.
            if( this.albumName == null || this.albumName.isEmpty() ) {
                this.proxy.reportError(this.errorCallback, 30, SdkHelper.getResultMessage(30));
                return;
            }

            StrData cgiResult = new StrData();
            Integer cgiResultLength = new Integer(0);
            int cgiCode = FosSdkJNI.CallCGIRaw(this.proxy.foscamHandle, "cmd=startFtpServer", cgiResult, cgiResultLength, SdkHelper.DEFAULT_TIMEOUT_MS);
            if( cgiCode != 0 ) {
                // First attempt failed; wait and retry once.
                Thread.sleep(2050);
                cgiCode = FosSdkJNI.CallCGIRaw(this.proxy.foscamHandle, "cmd=startFtpServer", cgiResult, cgiResultLength, SdkHelper.DEFAULT_TIMEOUT_MS);
            }

            if( cgiCode != 0 ) {
                this.proxy.reportError(this.errorCallback, cgiCode, "Could not start ftp server (" + cgiCode + ")");
                return;
            }

            try {
                // A null response string is parsed as empty. The reply's own result code must be 0
                // even when the call itself returned 0.
                int resultCode = SdkResponseParser.parseResultCode(cgiResult.str != null ? cgiResult.str : "");
                if (resultCode != 0) {
                    this.proxy.reportError(this.errorCallback, resultCode, "Could not start ftp server (" + resultCode + ")");
                    return;
                }
            }
            catch( NumberFormatException ex ) {
                // A reply whose result code is not a number is reported with code 7 and the raw
                // text.
                this.proxy.reportError(this.errorCallback, 7, "Could not parse CGI result: " + cgiResult.str);
                return;
            }

            IPInfo ipInfo = new IPInfo();
            int resultCode = FosSdkJNI.GetIpInfo(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, ipInfo);
            if( resultCode != 0 ) {
                Thread.sleep(2050);
                resultCode = FosSdkJNI.GetIpInfo(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, ipInfo);
            }

            if( resultCode != 0 ) {
                this.proxy.reportError(this.errorCallback, resultCode, "Could not get IP info (" + resultCode + ")");
                return;
            }
            // The camera's own IP address is the FTP host.
            String hostName = ipInfo.ip;

            DevInfo devInfo = new DevInfo();
            resultCode = FosSdkJNI.GetDevInfo(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, devInfo);
            if( resultCode != 0 ) {
                Thread.sleep(2050);
                resultCode = FosSdkJNI.GetDevInfo(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, devInfo);
            }

            if( resultCode != 0 ) {
                this.proxy.reportError(this.errorCallback, resultCode, "Could not get dev info (" + resultCode + ")");
                return;
            }
            String productName = CameraProxy.extractValidPrefix(devInfo.productName);

            String macAddress = devInfo.mac;
            String remoteFileName = "";
            // Products whose name contains `ISC-1` or `OSC-1` keep recordings at the root. For
            // example, product `P`, MAC `M` and file `F` give `IPCamera/P_M/record/F`, while for
            // those two families the path is `P_M/record/F`.
            if( productName.contains("ISC-1") || productName.contains("OSC-1") )
                remoteFileName = String.format("%s_%s/record/%s", productName, macAddress, this.recordingFileName);
            else
                remoteFileName = String.format("IPCamera/%s_%s/record/%s", productName, macAddress, this.recordingFileName);

            File mediaStorageDir = MediaFileUtil.getOrCreateDir(this.albumName);
            // The local name comes from the current time in the device's default time zone, so it
            // does not match the camera's own recording name.
            String fileName = MediaFileUtil.formatTimestampName(System.currentTimeMillis(), TimeZone.getDefault(), MediaFileUtil.EXT_AVI);

            File file = new File(mediaStorageDir, fileName);
            if( !file.exists() ) {
                // The empty file is created up front, so a storage problem is reported before any
                // FTP connection is made.
                if( !file.createNewFile() ) {
                    this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, "Could not create file. Please check storage permissions and settings.");
                    return;
                }
            }

            // A client left by an earlier download is aborted and dropped, so only one transfer
            // uses the shared field.
            if(this.proxy.ftpClient != null) {
                try {
                    this.proxy.ftpClient.abort();
                } catch (
                        IOException e) {
                } finally {
                    this.proxy.ftpClient = null;
                }
            }

            boolean downloadResult = false;
            try {
                // The client is published on the proxy before connecting, so an abort can reach it
                // during connect, login or transfer.
                this.proxy.ftpClient = new FTPClient();

                // The port comes from the system property `video.camera.ftpPort` when it is set,
                // and from CameraProxy.DEFAULT_FTP_PORT otherwise.
                this.proxy.ftpClient.connect(hostName, Integer.getInteger("video.camera.ftpPort", CameraProxy.DEFAULT_FTP_PORT));

                // Log in
                this.proxy.ftpClient.login(this.proxy.user, this.proxy.password);
                this.proxy.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                this.proxy.ftpClient.enterLocalPassiveMode();

                FtpProgressListener ftpListener = new FtpProgressListener(this);
                this.proxy.ftpClient.setCopyStreamListener(ftpListener);

                OutputStream output = null;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(file));
                    // Returns true only when the server confirms that the transfer completed.
                    downloadResult = this.proxy.ftpClient.retrieveFile(remoteFileName, output);
                }
                finally {
                    // Closed here, before the outer cleanup, so the file is fully written before
                    // it is deleted or scanned.
                    if( output != null )
                        output.close();
                }
            } finally {
                //cleanup; once a cancel (DownloadAbortTask) has taken the client, the download did not complete
                FTPClient ftpClient = this.proxy.ftpClient;
                // For example, a transfer that returned true after DownloadAbortTask set the field
                // to null still ends up false here.
                downloadResult &= ftpClient != null;
                if (!downloadResult) {
                    // A failed or cut download leaves no partial file in the album.
                    file.delete();
                }
                if (ftpClient != null) {
                    try {
                        ftpClient.logout();
                    } catch (IOException e) {
                        // A dropped or never made connection cannot log out; disconnect still closes it.
                    }
                    ftpClient.disconnect();
                }
                // Cleared in every case, so a later abort finds no client and does nothing.
                this.proxy.ftpClient = null;
            }

            if( downloadResult ) {
                // Asks the media scanner to index the new file so it shows up in the album.
                MediaScannerConnection.scanFile(PermissionHelper.getAppContext(), new String[] { file.toString() }, null, new DownloadScanListener(this));

                KrollDict data = new KrollDict();
                data.put("albumName", this.albumName);
                data.put("savedFileName", fileName);

                this.proxy.invokeCallback(this.successCallback, data);
            } else {
                this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, "Failed to download recording.");
            }
        } catch (Exception e) {
            // Any exception, including one from the retry sleeps, connect or file I/O, is reported
            // with ERROR_UNKNOWN and the exception text.
            this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, "Failed to download recording. " + e.toString());
        }
    }
}
