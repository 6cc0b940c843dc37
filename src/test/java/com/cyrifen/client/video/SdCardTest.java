/*
 * Exercises downloading, cancelling and playing recordings from the camera's SD card, using a
 * fresh temp card folder and a free FTP port that are set as system properties before each login.
 * firstRecording lists the card to get a recording's path, and bigRecording adds a larger random
 * file beside the seeded ones. Progress reports from downloads and playback go into one shared
 * queue, read with poll or next, while answers to calls come through CameraSession's result
 * callback. The playback checks rely on timing: sleeps and main-looper idling decide when no more
 * frames are expected.
 */
package com.cyrifen.client.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.fos.sdk.FosSdkJNI;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollFunction;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Download and playback of the stand-in camera's SD card recordings (V14, V15). */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest extends CameraSession {

    private File card;
    /**
     * Shared by every progress callback of a test; ArrayBlockingQueue.add throws once 1000 entries
     * are waiting, and poll returns null when the queue is empty, which then fails the test on the
     * get that follows.
     */
    private final BlockingQueue<Map<String, Object>> progress = new ArrayBlockingQueue<>(1000);
    private final KrollFunction onProgress = (self, data) -> { progress.add(data); return null; };

    @Before
    public void setUp() throws Exception {
        card = Files.createTempDirectory("sd").toFile();
        System.setProperty("video.camera.sdDir", card.getPath());
        // Binding port 0 lets the system pick a free port; the socket is closed when the block
        // ends, leaving the port free for whatever reads video.camera.ftpPort.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("video.camera.ftpPort", String.valueOf(free.getLocalPort()));
        }
        // login runs after both properties are set, so the session sees this test's card folder
        // and port.
        login();
    }

    /** The camera path of the first recording, as getSDRecordings lists it (this also readies the card). */
    @SuppressWarnings("unchecked")
    private String firstRecording() throws Exception {
        long begin = new SimpleDateFormat("yyyyMMdd_HHmmss").parse("20240101_000000").getTime();
        // A range of zero length, from begin to begin, must still list at least one recording,
        // since index 0 is read below.
        camera.getSDRecordings(result, result, begin, begin);
        Object[] records = (Object[]) next().get("sdRecordings");
        return (String) ((Map<String, Object>) records[0]).get("filePath");
    }

    /** A recording of the given size on the card, bigger than the seeded ones. */
    private byte[] bigRecording(String name, int size) throws Exception {
        // Called for its side effect: the card's record folder must exist before Files.write,
        // which creates no missing folders.
        firstRecording();
        byte[] data = new byte[size];
        // Seed 1 gives the same bytes on every run, and the download test compares them byte by
        // byte.
        new Random(1).nextBytes(data);
        Files.write(new File(card, "IPCamera/StandInCam_00A1B2C3D4E5/record/" + name).toPath(), data);
        // Write permission is granted here because every caller goes on to download into an album.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return data;
    }

    @Test
    public void recordingIsDownloadedIntoTheAlbumWithProgressAndAMissingOneIsRefused() throws Exception {
        // 300 KiB, or 307,200 bytes, is large enough to be reported in more than one progress
        // step.
        byte[] data = bigRecording("schedule_20240301_120000.avi", 300 * 1024);
        camera.downloadSDRecording(result, result, onProgress, "CamAlbum", "schedule_20240301_120000.avi");
        Map<String, Object> saved = next();
        assertEquals("CamAlbum", saved.get("albumName"));
        File file = new File(new File(Environment.getExternalStorageDirectory(), "CamAlbum"), (String) saved.get("savedFileName"));
        // The saved file is found by the answer's savedFileName and must hold exactly the written
        // bytes.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.toString()));
        // Progress reports come in order, each with currentSize as a Long; the first two must be
        // above 100,000 and 200,000 bytes.
        assertTrue((Long) progress.poll().get("currentSize") > 100000);
        assertTrue((Long) progress.poll().get("currentSize") > 200000);

        camera.downloadSDRecording(result, result, onProgress, "CamAlbum", "schedule_20990101_000000.avi");
        // A file that is not on the card is refused with code 8.
        assertEquals(8, next().get("code"));
    }

    @Test
    public void cancelCutsARunningDownloadOff() throws Exception {
        // 16 << 20 is 16 MiB, large enough that the transfer is still running when the first
        // progress report arrives.
        bigRecording("schedule_20240301_130000.avi", 16 << 20);
        CountDownLatch answered = new CountDownLatch(1);
        // Puts the cancel's answer into results, the queue that assertOk and next read, and then
        // releases the waiting progress callback.
        KrollFunction onCancel = (self, d) -> { results.add(d); answered.countDown(); return null; };
        // The first progress cancels, and holds the transfer until the cancel is answered.
        KrollFunction cancelFirst = (self, d) -> {
            // Only the first report cancels; once answered reaches zero, later reports pass
            // straight through.
            if (answered.getCount() > 0) {
                camera.cancelDownloadSDRecording(onCancel, onCancel);
                try {
                    // Blocking the progress callback keeps the transfer from finishing before the
                    // cancel is answered, so the download is cut off and not completed.
                    answered.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return null;
        };
        camera.downloadSDRecording(result, result, cancelFirst, "CamAlbum", "schedule_20240301_130000.avi");
        // The cancel's OK comes first, because the download cannot go on until the cancel is
        // answered; the download's own answer follows with code 8.
        assertOk();
        assertEquals(8, next().get("code"));
        // The cut file is not left in the album.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "CamAlbum").listFiles().length);
    }

    @Test
    public void recordingPlaysWithProgressPausesResumesSeeksFinishesAndStops() throws Exception {
        // Robolectric's MediaCodec takes the H.264 frames and renders no picture from them.
        String recording = firstRecording();
        SDPlaybackViewProxy proxy = camera.createSDPlaybackView();
        VideoPlayerView view = show(proxy);
        BlockingQueue<Map<String, Object>> finished = new ArrayBlockingQueue<>(10);
        BlockingQueue<Map<String, Object>> errors = new ArrayBlockingQueue<>(10);
        KrollFunction onFinished = (self, data) -> { finished.add(data); return null; };
        KrollFunction onError = (self, data) -> { errors.add(data); return null; };

        proxy.startSDPlaybackStream(result, result, onFinished, onError, onProgress, recording);
        assertOk();
        // The first progress report carries totalTime, which is 3 seconds for the seeded
        // recording.
        assertEquals(3, next(progress).get("totalTime"));
        proxy.pauseSDPlaybackStream(result, result);
        assertOk();
        // After the pause, only frames already in flight may still report; assertNoProgress drains
        // those and then expects silence.
        assertNoProgress();
        proxy.resumeSDPlaybackStream(result, result);
        assertOk();
        proxy.seekSDPlaybackStream(result, result, 2);
        assertOk();
        // Within a frame or two of the seek, playback is at 2 s of 3.
        int at = 0;
        // Up to three reports are read, because a frame or two decoded before the seek may still
        // report an earlier time.
        for (int i = 0; i < 3 && at != 2; i++) {
            at = (Integer) next(progress).get("currentTime");
        }
        assertEquals(2, at);
        // Running on from 2 s, playback reaches the end and reports finished with the text
        // "yes..".
        assertEquals("yes..", next(finished).get("finished"));
        assertTrue(errors.isEmpty());

        proxy.startSDPlaybackStream(result, result, onFinished, onError, onProgress, recording);
        assertOk();
        // Waiting for one report shows the second playback is running before it is stopped.
        next(progress);
        proxy.stopSDPlaybackStream(result, result);
        assertOk();
        assertNoProgress();
        // Stop ends playback without reporting finished or an error.
        assertTrue(errors.isEmpty() && finished.isEmpty());
    }

    @Test
    public void startingAgainWhilePlayingReleasesTheViewAndPlays() throws Exception {
        String recording = firstRecording();
        SDPlaybackViewProxy proxy = camera.createSDPlaybackView();
        show(proxy);
        // Null finished and error callbacks are accepted here; only progress is watched.
        proxy.startSDPlaybackStream(result, result, null, null, onProgress, recording);
        assertOk();
        next(progress);
        // The second start releases the view, its audio reader with it, then opens the file again.
        proxy.startSDPlaybackStream(result, result, null, null, onProgress, recording);
        assertOk();
        // A report after the second start shows the file was opened again and is playing.
        next(progress);
        proxy.stopSDPlaybackStream(result, result);
        assertOk();
    }

    @Test
    public void playbackTheDecoderCannotTakeIsReportedAsAnError() throws Exception {
        // A recording of the camera's main stream (640 x 360): its key frame is bigger than the
        // 512-byte input buffers of Robolectric's codec.
        firstRecording();
        int handle = camera.getFoscamHandle();
        // The main stream is opened and recorded through the JNI calls themselves, into the card's
        // record folder under the name played below; recording stops right after it starts.
        FosSdkJNI.OpenVideo(handle, 0, 1000);
        FosSdkJNI.StartRecord(handle, 1, new File(card, "IPCamera/StandInCam_00A1B2C3D4E5/record/schedule_20240301_140000.avi").getPath());
        FosSdkJNI.StopRecord(handle);
        SDPlaybackViewProxy proxy = camera.createSDPlaybackView();
        show(proxy);
        BlockingQueue<Map<String, Object>> errors = new ArrayBlockingQueue<>(10);
        proxy.startSDPlaybackStream(result, result, null, (self, data) -> { errors.add(data); return null; }, onProgress, "schedule_20240301_140000.avi");
        assertOk();
        // The decoder failure reaches onError with error "yes.." and not the result callback,
        // which already answered OK for the start.
        assertEquals("yes..", next(errors).get("error"));
        // Stop still answers OK after the playback has failed.
        proxy.stopSDPlaybackStream(result, result);
        assertOk();
    }

    /** Nothing more is played once what is in flight has come. */
    private void assertNoProgress() throws InterruptedException {
        // The first 200 ms and the main-looper idle let callbacks that were already posted run;
        // their reports are then cleared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        progress.clear();
        // Anything reported in the next 300 ms would have to come from a frame decoded after the
        // pause or stop.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isEmpty());
    }
}
