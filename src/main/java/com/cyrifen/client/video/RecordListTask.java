/*
 * Lists the camera's SD-card recordings in a time range, page by page, and builds one entry per
 * file with its name, path, type and epoch time. Each later page starts at the number of entries
 * already collected. Progress is reported between pages, and at most 200 entries are returned. The
 * record path is read first and passed into the search parameters. Any exception ends the task
 * with an unknown-error report.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.RecordList;
import com.fos.sdk.RecordPath;
import com.fos.sdk.SearchRecordPara;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;

class RecordListTask implements Runnable {
    final CameraProxy proxy;
    final KrollFunction errorCallback;
    final long endMillis;
    final KrollFunction progressCallback;
    final KrollFunction successCallback;
    final long startMillis;

    RecordListTask(CameraProxy proxy, long startMillis, long endMillis, KrollFunction errorCallback, KrollFunction progressCallback, KrollFunction successCallback){
        this.proxy = proxy;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.errorCallback = errorCallback;
        this.progressCallback = progressCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        try{
            // Millis become whole seconds by integer division, so 1,999 ms turns into 1 s.
            int startTime = (int)(this.startMillis / 1000);
            int endTime = (int)(this.endMillis / 1000);

            // A range whose start is after its end is rejected with result code 30 before any
            // camera call.
            if (startTime > endTime) {
                this.proxy.reportError(this.errorCallback, 30, SdkHelper.getResultMessage(30));
                return;
            }

            RecordPath pathObject = new RecordPath();
            int result = FosSdkJNI.GetRecordPath(this.proxy.foscamHandle, SdkHelper.DEFAULT_TIMEOUT_MS, pathObject);
            if( result != 0 ) {
                this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
                return;
            }

            SearchRecordPara searchPara = new SearchRecordPara();
            searchPara.recordPath = Integer.toString(pathObject.path);
            searchPara.startTime = startTime;
            searchPara.endTime = endTime;
            searchPara.startNo = 0;
            searchPara.recordType = 2;

            List<Object> recordingList = new ArrayList<Object>();

            RecordList list = new RecordList();
            do{
                // Skipped before the first page. On later passes, totalRecords comes from the
                // previous page's `totalCnt`.
                if( recordingList.size() > 0 ) {
                    KrollDict progressData = new KrollDict();
                    progressData.put("currentRecords", recordingList.size());
                    progressData.put("totalRecords", list.totalCnt);
                    this.proxy.sendResult(this.progressCallback, progressData);
                }

                // Each request continues at the next unread record. For example, after 50 entries
                // the next page starts at record 50.
                searchPara.startNo = recordingList.size();
                result = FosSdkJNI.GetRecordList2(this.proxy.foscamHandle, searchPara, SdkHelper.LONG_TIMEOUT_MS, list);
                if((result != 0) || (list == null)){
                    break;
                }

                // Stops mid-page once 200 entries are held, so the rest of that page is dropped.
                for( int i = 0; (i < list.curCnt) && (recordingList.size() < 200); i++ ){
                    String recordInfo = list.recordInfo[i];
                    // The extension is everything after the first dot in the path.
                    String fileExtension = recordInfo.substring(recordInfo.indexOf(".") + 1);

                    // For a path ending in `/MDalarm_<yyyyMMdd>_<HHmmss>.avi`, the name is
                    // `MDalarm_<yyyyMMdd>_<HHmmss>`, the prefix is `MDalarm` and the type is 1. A
                    // prefix that is not listed keeps type 0.
                    String fileName = recordInfo.substring(recordInfo.lastIndexOf('/') + 1, recordInfo.indexOf("." + fileExtension));
                    String filePrefix = fileName.substring(0, fileName.indexOf("_"));
                    int recordingType = 0;

                    if( "MDalarm".equals(filePrefix) )
                        recordingType = 1;
                    else if( "SDalarm".equals(filePrefix) )
                        recordingType = 2;
                    else if( "schedule".equals(filePrefix) )
                        recordingType = 3;

                    String dateTime = fileName.substring(fileName.indexOf("_") + 1);
                    SimpleDateFormat timestampParser = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    // SimpleDateFormat reads the time in the device's default time zone. A name
                    // that does not match the pattern throws, which ends the whole task.
                    long epochTime = timestampParser.parse(dateTime).getTime();

                    KrollDict record = new KrollDict();
                    record.put("fileName", fileName);
                    record.put("filePath", recordInfo);
                    record.put("recordingType", recordingType);
                    record.put("dateTime", epochTime);
                    recordingList.add(record);
                }
            }
            while( (result == 0) && (list != null) && (list.curCnt != 0) && (recordingList.size() < list.totalCnt) && (recordingList.size() < 200) );

            if (result == 0) {
                // Only the first 200 recordings are returned.
                HashMap results = new HashMap();
                results.put("sdRecordings", recordingList.toArray());
                this.proxy.invokeCallback(this.successCallback, results);
            } else {
                // A failing page discards the entries already collected and reports only the
                // error.
                this.proxy.reportError(this.errorCallback, result, SdkHelper.getResultMessage(result));
            }
        }
        catch (Exception e){
            // Every exception, whether from parsing or from the SDK, is reported with the same
            // unknown-result message.
            this.proxy.reportError(this.errorCallback, ErrorCodes.ERROR_UNKNOWN, SdkHelper.getResultMessage(SdkHelper.RESULT_UNKNOWN));
        }
    }
}
