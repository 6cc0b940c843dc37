package com.cyrifen.client.video;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;

/**
 * A thread that reads audio data from the camera and plays it back.
 */
@SuppressLint("NewApi")
public class AudioPlaybackThread extends Thread {
	/**
	 * Playback mode using the music stream.
	 */
	public static final int MODE_LISTEN = 0;
    /**
     * Playback mode using the music stream.
     */
    public static final int MODE_TALK = 1;
    /**
     * Playback mode using the voice call stream.
     */
    public static final int MODE_PLAYBACK = 2;
    /**
     * Playback mode using the system stream.
     */
    public static final int MODE_DEFAULT = 3;

	/**
	 * The sample rate in Hz.
	 */
	private static final int SAMPLE_RATE = 8000;

    /**
	 * The buffer size used when the minimum buffer size cannot be determined.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 960;

	/**
	 * Channel being received.
	 */
	private final int channel;

    /**
	 * The type of audio stream being handled.
     * <p>
     * Values used must be one of MODE_LISTEN, MODE_TALK, MODE_PLAYBACK, or
     * MODE_DEFAULT.
     * </p>
     */
    private final int streamMode;

	/**
	 * Audio playback device.
	 */
	private AudioTrack audioTrack;

	/**
	 * Flag tracking the status of the thread. It is set from construction, so a stop requested
	 * before run starts is kept.
	 */
	private volatile boolean running = true;

	/**
	 * Constructs a new instance of the thread.
	 */
	public AudioPlaybackThread(int handle, int streamMode) {
		// The camera handle is stored as the channel passed to GetAudioData.
		super();
		this.channel = handle;
        this.streamMode = streamMode;
	}

	/**
	 * Pauses the playback to the device.
	 */
	public void pauseTrack() {
		if(audioTrack != null) {
    		audioTrack.pause();
    	}
	}

	/**
	 * Plays audio to the device.
	 */
	public void playTrack() {
		if(audioTrack != null) {
    		audioTrack.play();
    	}
	}

	/**
	 * Stops the playback to the device.
	 */
	public void stopTrack() {
        // Clearing running ends the read loop after its current pass. The track is stopped and
        // released here, not in run.
        running = false;
		if(audioTrack != null) {
    		audioTrack.stop();
            audioTrack.release();
    	}
	}

	/**
	 * Plays audio data from the camera until stopped.
     * <p>
     * The track buffer is four times the minimum buffer size of the device.
     * </p>
	 */
	@Override
	public void run() {
		try {
			int minBufferSize = AudioTrack.getMinBufferSize(
								SAMPLE_RATE,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT);

			// If an error occurs this will be a negative value
	        if (minBufferSize <= 0) {
	        	minBufferSize = DEFAULT_BUFFER_SIZE;
	        }

			// The buffer is four times the minimum. For example, 640 gives 2560 bytes, and the 960
			// fallback gives 3840 bytes.
			int bufferSize = minBufferSize * 4;

            // MODE_LISTEN and MODE_TALK both use the music stream, and an unknown mode keeps the
            // music default.
            int mode = AudioManager.STREAM_MUSIC;
            switch(streamMode) {
            case MODE_LISTEN:
                mode = AudioManager.STREAM_MUSIC;
                break;
            case MODE_TALK:
                mode = AudioManager.STREAM_MUSIC;
                break;
            case MODE_PLAYBACK:
                mode = AudioManager.STREAM_VOICE_CALL;
                break;
            case MODE_DEFAULT:
                mode = AudioManager.STREAM_SYSTEM;
                break;
            }

	        audioTrack = new AudioTrack(
	        		mode,
	        		SAMPLE_RATE,
	        		AudioFormat.CHANNEL_OUT_MONO,
	        		AudioFormat.ENCODING_PCM_16BIT,
	        		bufferSize,
	        		AudioTrack.MODE_STREAM);

	        audioTrack.play();

	        // receive audio data and play it
	        while (running) {
				FrameData data = new FrameData();
	        	FosSdkJNI.GetAudioData(channel, data);
				try {
					// The 1 ms sleeps keep the loop from spinning. Interrupts are ignored, so only
					// stopTrack ends the loop.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// Nothing to do
				}

	        	if(data != null && data.len > 0) {
	            	// Data read while the track is paused is dropped rather than queued.
	            	if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			            audioTrack.write(data.data, 0, data.len);
	            	}
	        	}
	        	try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// Nothing to do
				}
	        }
		} catch (Exception e) {
			// Errors end the playback silently
	    }
	}
}
