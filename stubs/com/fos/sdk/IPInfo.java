/*
 * Stand-in for the camera SDK's data class com.fos.sdk.IPInfo (part of a native device library
 * that cannot be had): network settings as GetIpInfo fills them.
 */
package com.fos.sdk;

public class IPInfo {
    public String ip;
}
