/*
 * Stand-in for the camera SDK's data class com.fos.sdk.SnapConfig (part of a native device
 * library that cannot be had): snapshot settings handed to SetSnapConfig.
 */
package com.fos.sdk;

public class SnapConfig {
    public int snapPicQuality;
    public int saveLocation;
}
