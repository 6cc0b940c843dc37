/*
 * Stand-in for the camera SDK's data class com.fos.sdk.StrData (part of a native device library
 * that cannot be had): a text reply, as CallCGIRaw fills it.
 */
package com.fos.sdk;

public class StrData {
    public String str;
}
