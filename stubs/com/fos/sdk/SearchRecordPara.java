/*
 * Stand-in for the camera SDK's data class com.fos.sdk.SearchRecordPara (part of a native device
 * library that cannot be had): a search of the SD card's recordings: storage, time range in epoch
 * seconds, first index, type.
 */
package com.fos.sdk;

public class SearchRecordPara {
    public String recordPath;
    public int startTime;
    public int endTime;
    public int startNo;
    public int recordType;
}
