/*
 * Stand-in for the camera SDK's data class com.fos.sdk.DevInfo (part of a native device library
 * that cannot be had): device information as GetDevInfo fills it.
 */
package com.fos.sdk;

public class DevInfo {
    public String productName;
    public String mac;
}
