/*
 * Stand-in for the camera SDK's data class com.fos.sdk.FrameData (part of a native device library
 * that cannot be had): one video or audio frame as the Get*Data calls fill it: len bytes in data,
 * picture size, frame number pts.
 */
package com.fos.sdk;

public class FrameData {
    public byte[] data;
    public int len;
    public int picWidth;
    public int picHeight;
    public int pts;
}
