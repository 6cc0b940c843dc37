/*
 * Stand-in for the camera SDK's data class com.fos.sdk.VideoStreamParam (part of a native device
 * library that cannot be had): the parameters of one video stream.
 */
package com.fos.sdk;

public class VideoStreamParam {
    public int streamType;
    public int resolution;
    public int bitRate;
    public int frameRate;
    public int GOP;
    public int isVBR;
}
