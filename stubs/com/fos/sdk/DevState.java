/*
 * Stand-in for the camera SDK's data class com.fos.sdk.DevState (part of a native device library
 * that cannot be had): device state as GetDevState fills it (sdState 1 or 2: SD card present;
 * record 1: recording).
 */
package com.fos.sdk;

public class DevState {
    public int sdState;
    public int record;
}
