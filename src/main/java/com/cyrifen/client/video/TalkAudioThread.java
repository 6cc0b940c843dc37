/*
 * Captures microphone audio as 8000 Hz 16-bit PCM and streams it to the camera through
 * SendTalkData. The calls must come in order. initRecorder first builds the AudioRecord shared on
 * PermissionHelper. startTalking then starts recording and sets the recording flag, without which
 * run exits at once. releaseRecorder clears both flags, ending the loop, then stops and releases
 * the recorder.
 */
package com.cyrifen.client.video;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.SystemClock;

import com.fos.sdk.FosSdkJNI;

@SuppressLint("NewApi")
public class TalkAudioThread extends Thread {
	
	private final int handle;
	private static final int SAMPLE_RATE= 8000;
	public boolean recording = false;
	private byte[] buffer = new byte[960];
	private boolean talking = false;
	
	public TalkAudioThread(int handle) {
		this.handle = handle;
	}
	
	@SuppressLint("NewApi")
	public void initRecorder() {
		int bufferSize= AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT);
		// The record buffer is fifteen times the platform minimum for this format.
		PermissionHelper.audioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize * 15);
	}
	
	public void startTalking() {
		talking = true;
		if (PermissionHelper.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			PermissionHelper.audioRecord.startRecording();
			recording = true;
		}
	}
	
	public void stopRecording() {
		if (PermissionHelper.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			PermissionHelper.audioRecord.stop();
		}
	}
	
	public void releaseRecorder() {
		talking = false;
		recording = false;
		PermissionHelper.audioRecord.stop();
		PermissionHelper.audioRecord.release();
	}
	
	@Override
	public void run() {
		
		try {
			while (recording) {
				if (talking) {
					// Each read asks for 960 bytes, and any positive result sends the whole
					// 960-byte buffer.
					int bufferReadResult = PermissionHelper.audioRecord.read(buffer, 0, 960);
					if (bufferReadResult > 0) {
						FosSdkJNI.SendTalkData(handle, buffer, 960);
					}
				}
				// The 1 ms sleep keeps the loop from spinning while talking is off.
				SystemClock.sleep(1);
			}
			super.run();
		} catch (Exception e) {}
	}

}
