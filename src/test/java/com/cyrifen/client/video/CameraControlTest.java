package com.cyrifen.client.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.StandInCamera;
import com.fos.sdk.VideoStreamListParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Camera jobs V1-V7 from the script's side: a CameraProxy made from its creation dict, its
 * methods called with success/error callbacks, its events heard through addEventListener, against
 * the stand-in camera. EventPollTask's SystemClock.sleep returns at once under Robolectric (it
 * only moves the paused clock), so the poller spins until disconnect; waits here are on callbacks
 * and events with timeouts, never on the poll period.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

    private final CameraProxy camera = new CameraProxy();
    /**
     * Filled by every listener that listen adds, in arrival order, from whichever thread delivers
     * the event.
     */
    private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    /** Threads that delivered events, the event poller among them. */
    private final Set<Thread> eventThreads = ConcurrentHashMap.newKeySet();

    @Before
    public void create() {
        System.setProperty("video.camera.ip", "127.0.0.1");
    }

    @After
    public void disconnect() {
        StandInCamera.setOnline(true);
        camera.disconnect(null, null);
    }

    private static KrollFunction reply(BlockingQueue<Object[]> replies, boolean success) {
        // Each callback pairs its data with a flag, so call can tell success from error without
        // looking inside the dict.
        return (self, data) -> { replies.add(new Object[] { success, data }); return null; };
    }

    /** Calls a method as a script does; returns the dict of the callback expected. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(boolean success, BiConsumer<KrollFunction, KrollFunction> method) throws Exception {
        BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
        // The method gets the success callback first and the error callback second. One that calls
        // neither fails after 10 s with "no callback".
        method.accept(reply(replies, true), reply(replies, false));
        Object[] reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", reply);
        // A call that fires the wrong callback fails, showing that callback's data.
        assertEquals(String.valueOf(reply[1]), success, reply[0]);
        return (Map<String, Object>) reply[1];
    }

    private Map<String, Object> connect(String password) throws Exception {
        KrollDict dict = new KrollDict();
        dict.put("uid", "cam-1");
        dict.put("user", "admin");
        dict.put("password", password);
        dict.put("type", 0);
        camera.handleCreationDict(dict);
        // Only the password "standin" is expected to succeed; with any other the error callback's
        // dict is returned.
        return call(password.equals("standin"), camera::connect);
    }

    private void listen(String... names) {
        for (String name : names) {
            camera.addEventListener(name, (self, data) -> {
                // The delivering thread is recorded so a test can check after disconnect that
                // every such thread has ended.
                eventThreads.add(Thread.currentThread());
                events.add(data);
                return null;
            });
        }
    }

    /** Waits for the event whose key has the value, passing over others. */
    private void awaitEvent(String name, String key, Object value) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        Map<String, Object> event;
        // All polls share one 10 s deadline. Events of other types or values are dropped, not put
        // back, and once the time is used up poll returns null, so fail is reached.
        while ((event = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (name.equals(event.get("type")) && value.equals(event.get(key))) {
                return;
            }
        }
        fail("no " + name + " with " + key + "=" + value);
    }

    @Test
    public void connectAgainAndDisconnect() throws Exception {
        assertEquals("OK", connect("standin").get("result"));
        int handle = camera.getFoscamHandle();
        // A handle of -1 is what the proxy reports after disconnect, so this shows the connect
        // produced one.
        assertNotEquals(-1, handle);
        assertTrue(camera.eventPolling);
        // A second call finds the handle logged in: no new handle, no second login.
        assertEquals("OK", call(true, camera::connect).get("result"));
        assertEquals(handle, camera.getFoscamHandle());

        // Disconnect resets the handle to -1 and stops polling, and a later connect gets a
        // different handle.
        assertEquals("OK", call(true, camera::disconnect).get("result"));
        assertEquals(-1, camera.getFoscamHandle());
        assertFalse(camera.eventPolling);
        assertEquals("OK", call(true, camera::connect).get("result"));
        assertNotEquals(-1, camera.getFoscamHandle());
        assertNotEquals(handle, camera.getFoscamHandle());
    }

    @Test
    public void wrongPasswordGivesSdkError() throws Exception {
        Map<String, Object> error = connect("wrong");
        // A wrong password reaches the error callback with code 2 and the SDK's description.
        assertEquals(2, error.get("code"));
        assertEquals("User or password error", error.get("description"));
    }

    @Test
    public void commandOnHandleNotLoggedInIsRefused() throws Exception {
        connect("wrong");
        // After a failed login, a command is refused with code 9, "Not logged in".
        Map<String, Object> error = call(false, camera::getMirrorAndFlip);
        assertEquals(9, error.get("code"));
        assertEquals("Not logged in", error.get("description"));
    }

    @Test
    public void featuresThenRecordState() throws Exception {
        connect("standin");
        listen("recordStateChange");
        Map<String, Object> features = call(true, camera::getCameraFeatures);
        for (String key : Arrays.asList("ptSupported", "zoomSupported", "audioSupported", "talkSupported",
                "sdPlaybackSupported", "snapSupported", "dayNightSupported", "videoQualitySupported")) {
            // The first argument names the feature that failed, and every listed feature must be
            // reported as Boolean true.
            assertEquals(key, true, features.get(key));
        }
        // The listener is added before getCameraFeatures, so the recordStateChange with state 0
        // that follows is not missed.
        awaitEvent("recordStateChange", "recordState", 0);
    }

    @Test
    public void eachPtzMoveAndZoomReachesCamera() throws Exception {
        connect("standin");
        List<BiConsumer<KrollFunction, KrollFunction>> moves = Arrays.asList(camera::ptzUp, camera::ptzDown,
                camera::ptzLeft, camera::ptzRight, camera::ptzStop, camera::ptzZoomIn, camera::ptzZoomOut,
                camera::ptzZoomStop);
        // Each pair is {index into lastPtzAndZoom, expected value}. Index 0 holds pan/tilt moves
        // and index 1 zoom, so for example ptzStop expects element 0 to be 9 and ptzZoomOut
        // expects element 1 to be 1.
        int[][] codes = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 9 }, { 1, 0 }, { 1, 1 }, { 1, 2 } };
        for (int i = 0; i < moves.size(); i++) {
            assertEquals("PTZ command success", call(true, moves.get(i)).get("result"));
            // Read after each call, so every move is checked against the last command the camera
            // saw.
            assertEquals(codes[i][1], StandInCamera.lastPtzAndZoom(camera.getFoscamHandle())[codes[i][0]]);
        }
    }

    @Test
    public void videoQualityIsSetAndReadBack() throws Exception {
        connect("standin");
        // Bit rate, frame rate, GOP, resolution and VBR of the level-5 preset.
        call(true, (s, e) -> camera.setVideoQuality(s, e, 524288, 11, 15, 0, 0));
        // The exact values set just above are read back as setting 5.
        assertEquals(5, call(true, camera::getVideoQualitySetting).get("videoQualitySetting"));
        call(true, (s, e) -> camera.setVideoQualitySetting(s, e, 1));
        assertEquals(1, call(true, camera::getVideoQualitySetting).get("videoQualitySetting"));
        // SdkHelper's mode 1 selects the sub stream; the main stream's type 3 keeps its resolution.
        VideoStreamListParam main = new VideoStreamListParam();
        FosSdkJNI.GetVideoStreamParam(camera.getFoscamHandle(), 1000, main);
        assertEquals(1, main.resolution[3]);
        call(true, (s, e) -> camera.setVideoQualitySetting(s, e, 3));
        assertEquals(3, call(true, camera::getVideoQualitySetting).get("videoQualitySetting"));
    }

    @Test
    public void dayNightModeIsSetAndReadBack() throws Exception {
        connect("standin");
        assertEquals("OK", call(true, (s, e) -> camera.setDayNightMode(s, e, 2)).get("result"));
        assertEquals(2, call(true, camera::getDayNightMode).get("mode"));
        // The camera's own result tag refuses a mode it does not have.
        assertEquals(7, call(false, (s, e) -> camera.setDayNightMode(s, e, 3)).get("code"));
        // The refused mode leaves the earlier mode 2 in place.
        assertEquals(2, call(true, camera::getDayNightMode).get("mode"));
    }

    @Test
    public void mirrorAndFlipAreSetAndReadBack() throws Exception {
        connect("standin");
        call(true, (s, e) -> camera.setMirroredVertical(s, e, true));
        Map<String, Object> state = call(true, camera::getMirrorAndFlip);
        // Mirror states are read back as the ints 0 and 1, not as Booleans. Setting vertical
        // leaves horizontal at 0.
        assertEquals(0, state.get("isMirroredHorizontal"));
        assertEquals(1, state.get("isMirroredVertical"));
        call(true, (s, e) -> camera.setMirroredHorizontal(s, e, true));
        call(true, (s, e) -> camera.setMirroredVertical(s, e, false));
        state = call(true, camera::getMirrorAndFlip);
        assertEquals(1, state.get("isMirroredHorizontal"));
        assertEquals(0, state.get("isMirroredVertical"));
    }

    @Test
    public void changesReachScriptAsEventsUntilDisconnect() throws Exception {
        connect("standin");
        listen("videoDayNightModeChange", "videoMirrorAndFlipChange", "videoQualitySettingChange",
                "recordStateChange", "connectivityChange");
        // Each setter is followed by its own change event with the new value. Earlier events of
        // other types are passed over by awaitEvent.
        call(true, (s, e) -> camera.setDayNightMode(s, e, 1));
        awaitEvent("videoDayNightModeChange", "mode", 1);
        call(true, (s, e) -> camera.setMirroredHorizontal(s, e, true));
        awaitEvent("videoMirrorAndFlipChange", "isMirroredHorizontal", 1);
        call(true, (s, e) -> camera.setVideoQualitySetting(s, e, 5));
        awaitEvent("videoQualitySettingChange", "videoQualitySetting", 5);
        call(true, camera::getCameraFeatures);
        awaitEvent("recordStateChange", "recordState", 0);
        // Taking the camera offline makes the poller report connectivity state 0, and bringing it
        // back gives state 1.
        StandInCamera.setOnline(false);
        awaitEvent("connectivityChange", "state", 0);
        StandInCamera.setOnline(true);
        awaitEvent("connectivityChange", "state", 1);

        camera.disconnect(null, null);
        // Disconnect must end every thread that delivered events, the poller included. Each thread
        // gets up to 5 s to finish.
        for (Thread thread : eventThreads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void anEventThatCannotBeReadDoesNotStopLaterOnes() throws Exception {
        connect("standin");
        listen("videoDayNightModeChange");
        // A day/night event without its mode.
        StandInCamera.sendEvent(camera.getFoscamHandle(), 3, "<state>0</state>");
        call(true, (s, e) -> camera.setDayNightMode(s, e, 2));
        // The event that could not be read must not stop the poller, so the later mode 2 event
        // still arrives.
        awaitEvent("videoDayNightModeChange", "mode", 2);
    }
}
