/*
 * Checks that getSDRecordings pages through the recordings on an SD card folder, reports progress
 * between pages, and refuses a reversed range. The test builds a CameraProxy itself: it points
 * video.camera.sdDir at a fresh temp folder, sets uid, user and password through
 * handleCreationDict, and waits on a latch until connect answers OK. The call helper turns each
 * asynchronous getSDRecordings into a returned map plus a list of progress reports.
 */
package com.cyrifen.client.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Record list paging of getSDRecordings over the stand-in camera's SD card (10 per page). */
@RunWith(RobolectricTestRunner.class)
public class RecordListPagingTest {

    private final CameraProxy camera = new CameraProxy();

    @After
    public void disconnect() {
        // Passes no callbacks, since nothing waits on the disconnect's answer.
        camera.disconnect(null, null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(List<Map<String, Object>> progress, long begin, long end) throws Exception {
        // A latch and a one-slot array turn the asynchronous callback into a return value; a
        // lambda cannot assign a local, so the answer goes into the array.
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[1];
        KrollFunction onResult = (self, data) -> { result[0] = data; done.countDown(); return null; };
        KrollFunction onProgress = (self, data) -> { progress.add(data); return null; };
        // onResult serves as both the success and the error callback, so a refusal also ends the
        // wait and comes back as the returned map; progress receives every page report in order.
        camera.getSDRecordings(onResult, onResult, onProgress, begin, end);
        // Fails after 20 seconds instead of hanging when no answer comes.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return (Map<String, Object>) result[0];
    }

    @Test
    public void recordingsArePagedParsedAndBounded() throws Exception {
        File card = Files.createTempDirectory("sd").toFile();
        // Set before the proxy is created and connected, so the SD card is a fresh, empty temp
        // folder for this run.
        System.setProperty("video.camera.sdDir", card.getPath());
        KrollDict dict = new KrollDict();
        dict.put("uid", "cam-1");
        dict.put("user", "admin");
        dict.put("password", "standin");
        camera.handleCreationDict(dict);
        CountDownLatch login = new CountDownLatch(1);
        Object[] loggedIn = new Object[1];
        KrollFunction onLogin = (self, data) -> { loggedIn[0] = data.get("result"); login.countDown(); return null; };
        camera.connect(onLogin, onLogin);
        assertTrue(login.await(20, TimeUnit.SECONDS));
        // Connect answers with a result string, and the later calls need a logged-in camera, so
        // the test stops here unless that string is OK.
        assertEquals("OK", loggedIn[0]);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        long begin = format.parse("20240101_000000").getTime();
        // begin and end are one day apart, both parsed in the default time zone.
        long end = format.parse("20240102_000000").getTime();

        // Twelve recordings come in two pages, with progress reported between them.
        List<Map<String, Object>> progress = new ArrayList<>();
        Object[] records = (Object[]) call(progress, begin, end).get("sdRecordings");
        assertEquals(12, records.length);
        // One progress report, sent after the first page of 10, with 12 known in total; no report
        // follows the last page.
        assertEquals(1, progress.size());
        assertEquals(10, progress.get(0).get("currentRecords"));
        assertEquals(12, progress.get(0).get("totalRecords"));
        Map<String, Object> first = (Map<String, Object>) records[0];
        assertEquals("schedule_20240101_000000", first.get("fileName"));
        // The record type comes back as a number; the first three seeded files give 3, 1 and 2.
        assertEquals(3, first.get("recordingType"));
        // dateTime is in milliseconds and equals begin here, because the first recording's name
        // carries the same time stamp as begin.
        assertEquals(begin, first.get("dateTime"));
        assertEquals(1, ((Map<String, Object>) records[1]).get("recordingType"));
        assertEquals(2, ((Map<String, Object>) records[2]).get("recordingType"));

        // A range that holds one page gives no progress; a begin after the end is refused.
        progress.clear();
        // 60 * 60000 ms is one hour; three recordings fall in it, fewer than a page of 10, so no
        // progress is reported.
        records = (Object[]) call(progress, begin, begin + 60 * 60000L).get("sdRecordings");
        assertEquals(3, records.length);
        assertTrue(progress.isEmpty());
        Map<String, Object> refused = call(progress, end, begin);
        // A begin after the end is refused with code 30 through the error callback, which onResult
        // also serves.
        assertEquals(30, refused.get("code"));
    }
}
