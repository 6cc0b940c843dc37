/*
 * Stand-in for the camera SDK's data class com.fos.sdk.RecordPath (part of a native device
 * library that cannot be had): the storage that recordings go to, as GetRecordPath fills it.
 */
package com.fos.sdk;

public class RecordPath {
    public int path;
}
