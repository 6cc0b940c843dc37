/*
 * Checks how the module reacts to Wi-Fi changes and to the app going to the background and
 * foreground, without a hub server. ScriptSide records listener events and flips the shadowed
 * Wi-Fi state. Sessions are built and registered directly in SessionRegistry, so the module's
 * network and background handling acts on them. tearDown clears the registry, so sessions do not
 * outlive a test.
 */
package com.cyrifen.client.comms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import au.com.obrenex.controlladoor.ControllADoorBndActivity;

import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.BackgroundListener;
import com.cyrifen.client.comms.net.SslHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.appcelerator.kroll.KrollDict;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** C19 network state and the sessions it ends; C22 background and foreground. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndBackgroundTest {

    private final ScriptSide script = new ScriptSide();

    @After
    public void tearDown() {
        SessionRegistry.clearAll();
    }

    /**
     * Uses type for both of the first two arguments. The session is registered at once, so the
     * module can find and end it.
     */
    private Session session(int type, String bsid, String endpoint) {
        Session session = new Session(type, type, bsid, "session-" + bsid, endpoint, "sessionSecret", "phoneSecret",
                false, SslHelper.acceptAllVerifier, null, null, false, 200, 0);
        SessionRegistry.register(session);
        return session;
    }

    /**
     * Skips events of this name until one has key equal to value. Each wait is bounded only by
     * script.next, so a value that never comes ends there.
     */
    private Map next(String event, String key, Object value) throws InterruptedException {
        Map result;
        do {
            result = script.next(event);
        } while (!value.equals(result.get(key)));
        return result;
    }

    @Test
    public void networkStateFollowsWifiAndEndsTheSessionsThatNeedIt() throws Exception {
        ScriptSide.wifi(true, "Home");
        CyriFenCommsModule module = new CyriFenCommsModule();
        module.addEventListener("networkState", script.record("networkState"));
        module.addEventListener("loginState", script.record("loginState"));
        KrollDict state = module.getNetworkState();
        assertEquals(true, state.get("wifiEnabled"));
        assertEquals(true, state.get("wifiConnected"));
        // The SSID is reported inside double quotes.
        assertEquals("\"Home\"", state.get("ssid"));
        // A hotspot session lives only while the phone is on a Wi-Fi network
        Session hotspot = session(3, "HOTSPOT", "https://127.0.0.1:9/");

        // Wi-Fi enabled but not connected: the hotspot session must end, and a loginState event
        // follows.
        ScriptSide.wifi(true, null);
        Map event = script.next("networkState");
        assertEquals(true, event.get("wifiEnabled"));
        assertEquals(false, event.get("wifiConnected"));
        assertNull(event.get("ssid"));
        script.next("loginState");
        assertFalse(hotspot.isActive());
        // Ending the session also removes it from the registry.
        assertNull(SessionRegistry.findByKey("HOTSPOT"));

        ScriptSide.wifi(false, null);
        assertEquals(false, script.next("networkState").get("wifiEnabled"));
        assertEquals(false, module.getNetworkState().get("wifiEnabled"));
    }

    @Test
    public void inBackgroundPollingPausesAndLoginsAreRefused() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        // A loopback HTTP server answers the session's message polls with an empty list and counts
        // them.
        HttpServer hub = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hub.createContext("/app/res/messages", exchange -> {
            polls.incrementAndGet();
            byte[] body = "{\"time\":1,\"messages\":\"[]\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        hub.start();
        try {
            // The listener of an earlier test's app goes; the module's first call sets up this app's
            BackgroundListener.cleanup();
            CyriFenCommsModule module = new CyriFenCommsModule();
            module.addEventListener("loginState", script.record("loginState"));
            module.onForeground();
            // The activity's lifecycle is what moves the module between foreground and background
            // below.
            ActivityController<ControllADoorBndActivity> activity = Robolectric.buildActivity(ControllADoorBndActivity.class).setup();
            Session session = session(1, "HUB", "http://127.0.0.1:" + hub.getAddress().getPort() + "/");
            session.startPolling();
            // Waits for at least one poll, so the pause below has something to stop.
            ScriptSide.idleUntil(() -> polls.get() > 0, 5000);

            activity.pause().stop();
            next("loginState", "isBackground", true);
            assertTrue(BackgroundListener.getInstance().isInBackground());
            assertTrue(session.isPollingPaused());
            int paused = polls.get();
            // About two seconds in the background allow at most one more poll, since one may
            // already have been in flight when polling paused.
            Thread.sleep(2100);
            assertTrue(polls.get() <= paused + 1);
            script.create(new ConnectProxy(), "bsid", "HUB", "serverType", 1).start();
            // A login attempted in the background is refused with code 56.
            assertEquals(56, script.next("onError").get("code"));

            activity.start().resume();
            next("loginState", "isBackground", false);
            int resumed = polls.get();
            // More than one new poll after resuming shows polling restarted.
            ScriptSide.idleUntil(() -> polls.get() > resumed + 1, 5000);

            // Calling onBackground directly sets the flag and records a positive backgroundTime.
            // onForeground clears the flag again.
            module.onBackground();
            assertTrue(module.inBackground);
            assertTrue(module.backgroundTime > 0);
            module.onForeground();
            assertFalse(module.inBackground);
        } finally {
            hub.stop(0);
        }
    }
}
