/*
 * Stand-in for the camera SDK's data class com.fos.sdk.ProductAllInfo (part of a native device
 * library that cannot be had): product capabilities as GetProductAllInfo fills them (0 absent, 1
 * present).
 */
package com.fos.sdk;

public class ProductAllInfo {
    public int ptFlag;
    public int zoomFlag;
    public int audioFlag;
    public int talkFlag;
}
