/*
 * Stand-in for the camera SDK's data class com.fos.sdk.RecordList (part of a native device
 * library that cannot be had): one page of the SD card's recording list as GetRecordList2 fills
 * it.
 */
package com.fos.sdk;

public class RecordList {
    public int totalCnt;
    public int curCnt;
    public String[] recordInfo = new String[0];
}
