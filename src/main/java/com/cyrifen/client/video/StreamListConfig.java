/*
 * Holds a parsed stream list together with the main and sub stream type values from the same
 * response.
 */
package com.cyrifen.client.video;

import com.fos.sdk.VideoStreamListParam;

public class StreamListConfig {
    public VideoStreamListParam streamList;
    public int subStreamType;
    public int mainStreamType;
}
