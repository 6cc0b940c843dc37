/*
 * Stand-in for the camera SDK's data class com.fos.sdk.MirrorAndFlipState (part of a native
 * device library that cannot be had): the picture's mirror and flip flags (0 off, 1 on).
 */
package com.fos.sdk;

public class MirrorAndFlipState {
    public int isMirror;
    public int isFlip;
}
