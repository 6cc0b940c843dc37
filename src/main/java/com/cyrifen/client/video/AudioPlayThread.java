/*
 * Plays a camera's playback audio by repeatedly pulling frames for one stream handle from the
 * native SDK and writing them to an AudioTrack set up for 8 kHz mono 16-bit PCM in streaming mode.
 * The constructor builds and starts the track, pause and resumeTrack toggle it, and release ends
 * the loop and frees the track. The loop reads the running flag, which release clears, and the
 * static muted flag.
 */
package com.cyrifen.client.video;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;

public class AudioPlayThread  extends Thread {

    private static final int SAMPLE_RATE = 8000;

    private int streamHandle;

    private AudioTrack track;

    /**
     * Fallback track buffer size, used when getMinBufferSize reports ERROR or 0.
     */
    private static final int DEFAULT_BUFFER_SIZE = 960;
    private static final int CHANNEL_CONFIG_MONO = AudioFormat.CHANNEL_OUT_MONO;
    private static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    public volatile boolean running = true;
    /**
     * Static, so muting applies to every instance at once; frames are still fetched while muted,
     * then dropped.
     */
    public static boolean muted = false;


    public AudioPlayThread(int streamHandle) {
        this.streamHandle = streamHandle;
        initAudioTrack();
    }

    public void initAudioTrack() {
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_MONO, ENCODING_PCM_16BIT);
        if (size == AudioTrack.ERROR || size == 0) {
            size = DEFAULT_BUFFER_SIZE;
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_CONFIG_MONO, ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        // Playback starts only if the track was built.
        if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
            track.play();
        }
    }

    public void pause() {
        if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
            track.pause();
        }
    }

    public void resumeTrack() {
        if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
            track.play();
        }
    }

    public void release() {
        if(track != null) {
            try {
                // Cleared before the track is torn down so the loop stops on its next check; any
                // exception during teardown is swallowed.
                running = false;
                if (track.getState() != AudioTrack.STATE_UNINITIALIZED && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    track.stop();
                }
                track.release();
                track = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each pass fetches one frame and writes data.len bytes only when the track exists, the frame
     * has data, audio is not muted and the track is PLAYING, so frames arriving while paused are
     * discarded. Exceptions are ignored and the loop goes on until running is false.
     */
    public void run() {
        while (running) {
            try {
                FrameData data = new FrameData();
                Integer size = new Integer(-1);
                FosSdkJNI.GetAudioPBData(streamHandle, data, size);
                if ( track != null && data.data != null && !muted) {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        track.write(data.data, 0, data.len);
                    }
                }
            } catch (Exception e) {
            }
        }
        super.run();
    }

    public static final String TAG = "AudioThread";
}
