package com.cyrifen.client.comms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cyrifen.client.comms.connection.SessionRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import standin.hub.Hub;
import standin.hub.HubServer;

/**
 * C16 hub Wi-Fi setup, C17 hub Wi-Fi reconnect, C18 joining the phone to a network. The phone's
 * Wi-Fi is Robolectric's; the hub is the stand-in hub on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    private final ScriptSide script = new ScriptSide();
    private CyriFenCommsModule module;
    private HubServer server;
    private Hub hub;

    @Before
    public void setUp() throws Exception {
        module = new CyriFenCommsModule();
        // moduleError events go into the same queue tagged "moduleError", so next("moduleError")
        // reads them in order with the proxies' callbacks.
        module.addEventListener("moduleError", script.record("moduleError"));
        server = new HubServer(0, 0, 0).start();
        hub = server.addHub("HUB", 200, "127.0.0.1");
        server.pointApp(null);
    }

    @After
    public void tearDown() {
        // Ends the sessions that loggedIn opened so the next test starts without them.
        SessionRegistry.clearAll();
        server.stop();
        // Cleared so a discovery port set to -1 by one test does not break the next.
        for (String key : new String[] { "cloudBaseUrl", "hubPort", "discoveryAddress", "discoveryPort" }) {
            System.clearProperty("comms." + key);
        }
    }

    /** Registered with the hub and logged in over the LAN, as the script does first. */
    private void loggedIn() throws Exception {
        ScriptSide.wifi(true, "Home");
        hub.addUser("owner", "pw", true);
        script.create(new LocalRegisterProxy(), "ip", "127.0.0.1", "user", "owner", "pass", "pw").start();
        script.next("onSuccess");
        module.getCredentials();
        script.create(new ConnectProxy(), "bsid", "HUB", "serverType", 1, "userPassword", "pw").start();
        Map result;
        // Skips any number of onProgress results and stops at the first other callback, which the
        // assert then requires to be onSuccess.
        while ("onProgress".equals((result = script.next(null)).get("callback"))) {
        }
        assertEquals(String.valueOf(result), "onSuccess", result.get("callback"));
        // Cleared so the test's own next calls begin with the job under test.
        script.results.clear();
    }

    private String lastReceived() {
        // Throws IndexOutOfBoundsException when the server has received nothing.
        List<String> received = server.received();
        return received.get(received.size() - 1);
    }

    private Object progressMessage() throws Exception {
        // The onProgress result is a JSON string, and only its message field is compared.
        return new JSONObject((String) script.next("onProgress").get("result")).getString("message");
    }

    @Test
    public void wifiSetupSendsTheNetworkFollowsThePhoneAndFindsTheHub() throws Exception {
        loggedIn();
        ScriptSide.wifi(true, "Home");
        WifiSetupProxy setup = script.create(new WifiSetupProxy(), "bsid", "HUB", "ssid", "DoorNet", "pass", "secret");
        setup.start();
        // Idles the main looper until the hub holds the Wi-Fi settings, so the first step of the
        // setup is done before the phone moves.
        ScriptSide.idleUntil(() -> hub.stored("hub/wifi") != null, 10000);
        assertEquals("{\"ssid\":\"DoorNet\",\"pass\":\"secret\"}", hub.stored("hub/wifi"));

        // Broadcasting again with the phone still on Home makes the setup report its first
        // progress message, which names Home.
        ScriptSide.wifi(true, "Home");
        assertEquals("You are connected to Home. Please connect your phone to DoorNet using your Wi-Fi settings", progressMessage());
        ScriptSide.wifi(true, "DoorNet");
        assertEquals("Your phone is connected to DoorNet. Searching for smart hub", progressMessage());
        script.next("onSuccess");
        // Finding the hub ends with a UDP discovery message carrying the hub's bsid as the last
        // thing the server received.
        assertEquals("udp {\"bsid\":\"HUB\"}", lastReceived());
        setup.stop();
    }

    @Test
    public void wifiSetupFailsWhenTheHubIsNotFoundOrThePhoneNeverJoins() throws Exception {
        loggedIn();
        ScriptSide.wifi(true, "Home");
        WifiSetupProxy setup = script.create(new WifiSetupProxy(), "bsid", "HUB", "ssid", "DoorNet", "pass", "secret");
        setup.start();
        // Discovery fails on its socket (UNKNOWN) each time; the tries are near their end
        System.setProperty("comms.discoveryPort", "-1");
        // With the counter at 14 only one or two discoveries are left, which is why the reason's
        // count may be 1 or 2.
        setup.retries = 14;
        ScriptSide.wifi(true, "DoorNet");
        script.next("onProgress");
        // The onError and a moduleError event with the same code 651 arrive in that order on the
        // shared queue.
        assertEquals(651, script.next("onError").get("code"));
        Map event = script.next("moduleError");
        assertEquals(651, event.get("code"));
        // Each failed discovery counted (the last may not have answered yet)
        String reason = (String) ((Map) event.get("params")).get("reason");
        assertTrue(reason, reason.matches("Not found on network. Unknown error count: [12]"));
        setup.stop();

        // The phone stays on another network until the manual timeout (its timer's tick here)
        ScriptSide.wifi(true, "Home");
        setup = script.create(new WifiSetupProxy(), "bsid", "HUB", "ssid", "DoorNet", "pass", "secret");
        setup.start();
        // Runs the setup's timer task directly instead of waiting for it. With the phone still on
        // Home, this gives code 652 and the reason "Manual timeout".
        new WifiSetupTask(setup).run();
        assertEquals(652, script.next("onError").get("code"));
        assertEquals("Manual timeout", ((Map) script.next("moduleError").get("params")).get("reason"));
        setup.stop();
    }

    @Test
    public void wifiReconnectAsksTheHubAndFindsItOrGivesUp() throws Exception {
        loggedIn();
        ScriptSide.wifi(true, "Home");
        WifiReconnectProxy reconnect = script.create(new WifiReconnectProxy(), "bsid", "HUB", "ssid", "DoorNet");
        reconnect.start();
        ScriptSide.idleUntil(() -> hub.stored("app/res/network/reconnect") != null, 10000);
        assertEquals("{\"ssid\":\"DoorNet\"}", hub.stored("app/res/network/reconnect"));
        ScriptSide.wifi(true, "Home");
        // Unlike setup's, the reconnect message does not first name the network the phone is on.
        assertEquals("Please connect your phone to DoorNet using your Wi-Fi settings", progressMessage());
        ScriptSide.wifi(true, "DoorNet");
        assertEquals("Your phone is connected to DoorNet. Searching for smart hub", progressMessage());
        script.next("onSuccess");
        assertEquals("udp {\"bsid\":\"HUB\"}", lastReceived());

        // No answer to discovery, last try
        System.setProperty("comms.discoveryPort", "-1");
        reconnect = script.create(new WifiReconnectProxy(), "bsid", "HUB", "ssid", "DoorNet");
        reconnect.start();
        // Set after start returns, so the test needs the first failed discovery to be counted
        // after this assignment.
        reconnect.attempts = 10;
        assertEquals(651, script.next("onError").get("code"));
    }

    private ScanResult network(String ssid) {
        // The last BSSID digit is the SSID length, so "Home" (4) and "DoorNet" (7) get different
        // BSSIDs. A fixed signal level and frequency are used for every network.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + ssid.length(), "[WPA2-PSK-CCMP][ESS]", -50, 2412);
    }

    private Map join(String ssid, String callback) throws Exception {
        // A fresh proxy each time; the next result must come from the named callback.
        script.create(new ConnectToWiFiNetworkProxy(), "ssid", ssid, "pass", "secret").start();
        return script.next(callback);
    }

    @Test
    public void phoneJoinsANetworkOrSaysWhyNot() throws Exception {
        WifiManager wifi = ScriptSide.wifiManager();
        // With Wi-Fi disabled the job fails with "Wifi is disabled" whatever the scan would show.
        ScriptSide.wifi(false, null);
        assertEquals("Wifi is disabled", join("DoorNet", "onError").get("description"));

        ScriptSide.wifi(true, "Home");
        // The scan lists only Home and Other, so the job reports code 7240, "Network not found".
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home"), network("Other")));
        Map notFound = join("DoorNet", "onError");
        assertEquals(7240, notFound.get("code"));
        assertEquals("Network not found", notFound.get("description"));

        shadowOf(wifi).setScanResults(Arrays.asList(network("Home"), network("DoorNet")));
        script.create(new ConnectToWiFiNetworkProxy(), "ssid", "DoorNet", "pass", "secret").start();
        // Waits until the shadow records an enabled network, meaning the job has added a
        // configuration and enabled it.
        ScriptSide.idleUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 10000);
        // Relies on the one just added being the first configured network. SSID and key are stored
        // in double quotes.
        WifiConfiguration configured = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DoorNet\"", configured.SSID);
        assertEquals("\"secret\"", configured.preSharedKey);
        // Joining DoorNet and broadcasting is what lets the job see that it connected.
        ScriptSide.wifi(true, "DoorNet");
        script.next("onSuccess");

        // Configured again, but the phone never gets there
        ScriptSide.wifi(true, "Home");
        // DoorNet is still in the scan, but the phone stays on Home, so the job ends with "Did not
        // connect".
        assertEquals("Did not connect", join("DoorNet", "onError").get("description"));
    }
}
