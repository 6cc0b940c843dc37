/*
 * Immutable description of a recorded video: frame count, total time and pixel size. The decode
 * task configures the decoder with the size and turns a frame's pts into progress through
 * totalFrame and totalTime. The constructor takes width before height.
 */
package com.cyrifen.client.video;

public class VideoInfo {
	private int totalFrame;
	private int totalTime;
	private int videoHeight;
	private int videoWidth;
	
	public VideoInfo(int totalFrame, int totalTime, int videoWidth, int videoHeight) {
        this.totalFrame = totalFrame;
        this.totalTime = totalTime;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getTotalFrame() {
        return totalFrame;
    }
    
    public int getTotalTime() {
    	return totalTime;
    }
    
    public int getVideoWidth() {
    	return videoWidth;
    }
    
    public int getVideoHeight() {
    	return videoHeight;
    }

    public String describe() {
    	return String.format("totalFrame=%d, totalTime=%d, videoHeight=%d, videoWidth=%d", totalFrame, totalTime, videoHeight, videoWidth);
    }
}
