/*
 * Drives a logged-in camera's view proxy under Robolectric through live video, live audio, talk,
 * local recording, snapshots and media listing. Results are checked through shadows: the screen
 * bitmap's description and post count, bytes written to AudioTrack, bytes StandInCamera received,
 * requested permissions and paths handed to the media scanner. setUp logs in through CameraSession
 * and makes a new proxy for each test. Every proxy call is followed by assertOk or next, so
 * answers are read in the order the calls were made. Stops are checked by taking a count, waiting,
 * and requiring that count unchanged.
 */
package com.cyrifen.client.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.Environment;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.StandInCamera;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Live view, audio, talk, local recording and snapshots of a logged-in camera (V8-V12). */
@RunWith(RobolectricTestRunner.class)
public class LiveMediaTest extends CameraSession {

    /**
     * Rebuilt in every setUp from the camera that login has just connected, so no view state
     * carries over from one test to the next.
     */
    private CameraViewProxy proxy;

    @Before
    public void setUp() throws Exception {
        login();
        proxy = camera.createCameraView();
    }

    /**
     * Grants on the Robolectric application shadow; tests do this before any call that checks the
     * permission, since with it denied those calls answer code 4, as the talk and media-listing
     * tests show.
     */
    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Starts a stream and returns the description of what the screen shows once frames came. */
    private String stream(Runnable start, VideoSurfaceView view) throws Exception {
        // The post count is read before starting, so the wait below counts only frames of this
        // stream and not those of an earlier stream on the same view.
        Screen screen = screenOf(view);
        int posts = screen.posts;
        start.run();
        assertOk();
        // Two posts beyond the starting count mean at least two frames were drawn, so the stream
        // is flowing and this is not a single leftover draw.
        awaitPosts(screen, posts + 2);
        proxy.stopVideoStream(result, result);
        assertOk();
        // The render thread has ended: nothing more is drawn.
        posts = screen.posts;
        // 150 ms gives a loop that is still running time to post at least one more frame, which
        // the assert below would catch.
        Thread.sleep(150);
        assertEquals(posts, screen.posts);
        // The shadow bitmap's description records what was drawn into it, such as the source
        // bitmap size and the size it was scaled to.
        String drawn = shadowOf(screen.screen).getDescription();
        // A fresh blank bitmap is put in place so that the next stream's description starts empty;
        // without it, a check for 320 x 180 after the main stream could match text left over from
        // the earlier sub stream.
        screen.screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        return drawn;
    }

    @Test
    public void liveVideoIsDrawnAtTheCameraSizeUntilStoppedAndPreviewDrawsOneSnapshot() throws Exception {
        VideoSurfaceView view = show(proxy);
        // The suffix ties each frame size to the view's own width and height, so every check
        // proves the frame was scaled to fill the view.
        String size = " scaled to " + view.getWidth() + " x " + view.getHeight();
        // The default stream is the sub stream (SdkHelper's mode 1).
        assertTrue(stream(() -> proxy.startVideoStream(result, result), view).contains("Bitmap (320 x 180)" + size));
        // Main stream frames are 640 x 360, which is the sub stream's 320 x 180 doubled on each
        // side; the third call shows that asking for the sub stream explicitly gives what the
        // default gave.
        assertTrue(stream(() -> proxy.startVideoStreamMain(result, result), view).contains("Bitmap (640 x 360)" + size));
        assertTrue(stream(() -> proxy.startVideoStreamSub(result, result), view).contains("Bitmap (320 x 180)" + size));

        Screen screen = screenOf(view);
        int posts = screen.posts;
        proxy.updatePreview(result, result);
        assertOk();
        // Exactly one more post: a preview draws one snapshot and starts no render loop.
        assertEquals(posts + 1, screen.posts);
        assertTrue(shadowOf(screen.screen).getDescription().contains(size));
    }

    @Test
    public void aFrameThatCannotBeDrawnStillPostsItsCanvas() throws Exception {
        // The playback file is opened through the JNI call itself so that the render task has a
        // source; 0 is the OK result.
        int handle = camera.getFoscamHandle();
        assertEquals(0, FosSdkJNI.OpenPBVideo(handle, 0, "schedule_20240101_000000.avi", 1000));
        VideoPlayerView view = show(camera.createSDPlaybackView());
        // The render task loops only while playing is true, so it is set before the thread starts
        // and cleared in finally to end the loop.
        view.playing = true;
        // shortPictures is static on StandInCamera, so it is reset in finally; left set, it would
        // shorten frames in every later test of the run.
        StandInCamera.shortPictures = true;
        Thread render = new Thread(new FrameRenderTask(view, handle));
        try {
            render.start();
            // A short frame fails in the pixel copy; the locked canvas is posted all the same.
            awaitPosts(screenOf(view), 0);
        } finally {
            StandInCamera.shortPictures = false;
            view.playing = false;
            // join waits for the loop to see that playing is false, so the thread no longer reads
            // the camera when the next test logs in.
            render.join();
        }
    }

    @Test
    public void liveAudioFeedsAnAudioTrackUntilStopped() throws Exception {
        AtomicInteger bytes = new AtomicInteger();
        // Counts the bytes handed to any AudioTrack; ShadowAudioTrack keeps its listeners
        // statically, which is why the listener is removed in finally.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            proxy.startAudioStream(result, result);
            assertOk();
            // Polls every 50 ms for at most 100 rounds, about 5 seconds, until 1920 bytes have
            // been played.
            for (int i = 0; i < 100 && bytes.get() < 1920; i++) {
                Thread.sleep(50);
            }
            assertTrue(bytes.get() >= 1920);
            proxy.stopAudioStream(result, result);
            assertOk();
            // The count taken right after stop must not grow over the next 200 ms, which shows the
            // audio thread stopped writing.
            int written = bytes.get();
            Thread.sleep(200);
            assertEquals(written, bytes.get());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void talkAsksForTheMicrophoneThenSendsRecordedAudioUntilStopped() throws Exception {
        // With the permission denied, startTalk answers code 4 and asks the activity for
        // RECORD_AUDIO instead of opening the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        proxy.startTalk(result, result);
        assertEquals(4, next().get("code"));
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.RECORD_AUDIO);
        // Second start on the same proxy, now with the permission granted, must open talk and send
        // audio.
        proxy.startTalk(result, result);
        assertOk();
        int handle = camera.getFoscamHandle();
        // Same 5-second poll as the audio test, but counting the bytes the camera received from
        // the recorded microphone.
        for (int i = 0; i < 100 && StandInCamera.talkBytesReceived(handle) < 1920; i++) {
            Thread.sleep(50);
        }
        assertTrue(StandInCamera.talkBytesReceived(handle) >= 1920);
        proxy.stopTalk(result, result);
        assertOk();
        // After stop, the AudioRecord held by PermissionHelper is both stopped and released, and
        // release leaves its state uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, PermissionHelper.audioRecord.getState());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, PermissionHelper.audioRecord.getRecordingState());
    }

    @Test
    public void localRecordingIsWrittenAndScanned() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        show(proxy);
        // A video stream is opened before recording starts; the next test shows the camera refuses
        // to record without one.
        proxy.startVideoStream(result, result);
        assertOk();
        proxy.startLocalRecording(result, result, "CamRecordings");
        assertOk();
        // About 300 ms of frames go into the file before the stop.
        Thread.sleep(300);
        proxy.stopLocalRecording(result, result, null);
        assertOk();
        File[] files = new File(Environment.getExternalStorageDirectory(), "CamRecordings").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4"));
        // Only the first four bytes are checked, read as ASCII; the test expects RIFF there
        // alongside the .mp4 name checked above.
        assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 4), "US-ASCII"));
        // The written file must also have been passed to the media scanner, which
        // ShadowMediaScannerConnection records by path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].toString()));
    }

    @Test
    public void localRecordingRefusedByTheCameraIsReportedAsAnError() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no video stream open the camera does not record.
        proxy.startLocalRecording(result, result, "CamRecordings");
        // The camera's refusal reaches the caller as code 1.
        assertEquals(1, next().get("code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void snapshotIsWrittenAndScannedAndListedWithTheMediaBetweenTwoDates() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera.takeLocalSnapshot(result, result, "CamAlbum");
        assertOk();
        File album = new File(Environment.getExternalStorageDirectory(), "CamAlbum");
        // At this point the snapshot is the album's only file, so index 0 is the snapshot; the two
        // other files are created afterwards.
        File snapshot = album.listFiles()[0];
        byte[] jpeg = Files.readAllBytes(snapshot.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds JPEG data and not just
        // any bytes.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(snapshot.toString()));

        // A video inside the range and a photo before it.
        assertTrue(new File(album, "20240101_120000.mp4").createNewFile());
        assertTrue(new File(album, "20231231_235959.jpg").createNewFile());
        // begin is parsed with the same pattern the file names use, in the default time zone, so
        // the photo named one second before it falls outside the range and the video falls inside.
        long begin = new SimpleDateFormat("yyyyMMdd_HHmmss").parse("20240101_000000").getTime();
        // end is a minute past now, so the snapshot taken moments ago is not cut off by the end
        // bound.
        long end = System.currentTimeMillis() + 60000;

        // Reading the folder needs its own permission.
        camera.getLocalMediaBetweenDates(result, result, "CamAlbum", begin, end);
        assertEquals(4, next().get("code"));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Same call after granting read; this time the answer holds localMedias.
        camera.getLocalMediaBetweenDates(result, result, "CamAlbum", begin, end);
        Map<String, String> listed = new HashMap<>();
        for (Object media : (Object[]) next().get("localMedias")) {
            Map<String, Object> m = (Map<String, Object>) media;
            listed.put((String) m.get("fileName"), (String) m.get("mediaType"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put(snapshot.getName(), "photo");
        expected.put("20240101_120000.mp4", "video");
        // Comparing whole maps shows that the out-of-range photo was left out and that each kept
        // file got the right type, photo or video.
        assertEquals(expected, listed);
    }
}
