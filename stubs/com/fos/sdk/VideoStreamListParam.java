/*
 * Stand-in for the camera SDK's data class com.fos.sdk.VideoStreamListParam (part of a native
 * device library that cannot be had): the parameters of all streams of one kind (main or sub),
 * one array entry per stream type.
 */
package com.fos.sdk;

public class VideoStreamListParam {
    public int[] streamType;
    public int[] resolution;
    public int[] bitRate;
    public int[] frameRate;
    public int[] GOP;
    public int[] isVBR;
}
