package com.cyrifen.client.comms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.net.SslHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/**
 * C16 hub Wi-Fi setup, C17 hub Wi-Fi reconnect, C18 joining the phone to a network. The phone's
 * Wi-Fi is Robolectric's; the hub is a loopback HTTP server taking the session's requests
 * ("path data" each) and a loopback UDP socket answering discovery while {@code answering}.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    private final ScriptSide script = new ScriptSide();
    private final BlockingQueue<String> hubReceived = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
    private volatile boolean answering;
    private CyriFenCommsModule module;
    private HttpServer hub;
    private DatagramSocket discovery;

    @Before
    public void setUp() throws Exception {
        module = new CyriFenCommsModule();
        module.addEventListener("moduleError", script.record("moduleError"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        hub = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        hub.createContext("/", exchange -> {
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                hubReceived.add(exchange.getRequestURI().getPath() + " " + request.getString("data"));
            } catch (Exception ignored) {
            }
            byte[] body = "{\"time\":1,\"messages\":\"[]\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        hub.start();
        discovery = new DatagramSocket(0, loopback);
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    discovery.receive(packet);
                    queries.add(new String(packet.getData(), 0, packet.getLength(), UTF_8));
                    if (answering) {
                        byte[] reply = "{\"bsid\":\"HUB\",\"ip\":\"127.0.0.1\"}".getBytes(UTF_8);
                        discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
            }
        }).start();
        System.setProperty("comms.discoveryAddress", "127.0.0.1");
        System.setProperty("comms.discoveryPort", String.valueOf(discovery.getLocalPort()));
    }

    @After
    public void tearDown() {
        hub.stop(0);
        discovery.close();
        System.clearProperty("comms.discoveryAddress");
        System.clearProperty("comms.discoveryPort");
        SessionRegistry.clearAll();
    }

    private void loggedIn() {
        SessionRegistry.register(new Session(1, 1, "HUB", "session1", "http://127.0.0.1:" + hub.getAddress().getPort() + "/",
                "sessionSecret", "phoneSecret", false, SslHelper.acceptAllVerifier, null, null, false, 200, 0));
    }

    private Object progressMessage() throws Exception {
        return new JSONObject((String) script.next("onProgress").get("result")).getString("message");
    }

    @Test
    public void wifiSetupSendsTheNetworkFollowsThePhoneAndFindsTheHub() throws Exception {
        loggedIn();
        answering = true;
        ScriptSide.wifi(true, "Home");
        WifiSetupProxy setup = script.create(new WifiSetupProxy(), "bsid", "HUB", "ssid", "DoorNet", "pass", "secret");
        setup.start();
        assertEquals("/hub/wifi {\"ssid\":\"DoorNet\",\"pass\":\"secret\"}", hubReceived.poll(10, TimeUnit.SECONDS));

        ScriptSide.wifi(true, "Home");
        assertEquals("You are connected to Home. Please connect your phone to DoorNet using your Wi-Fi settings", progressMessage());
        ScriptSide.wifi(true, "DoorNet");
        assertEquals("Your phone is connected to DoorNet. Searching for smart hub", progressMessage());
        script.next("onSuccess");
        assertEquals("{\"bsid\":\"HUB\"}", queries.poll(1, TimeUnit.SECONDS));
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
        setup.retries = 14;
        ScriptSide.wifi(true, "DoorNet");
        script.next("onProgress");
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
        new WifiSetupTask(setup).run();
        assertEquals(652, script.next("onError").get("code"));
        assertEquals("Manual timeout", ((Map) script.next("moduleError").get("params")).get("reason"));
        setup.stop();
    }

    @Test
    public void wifiReconnectAsksTheHubAndFindsItOrGivesUp() throws Exception {
        loggedIn();
        answering = true;
        ScriptSide.wifi(true, "Home");
        WifiReconnectProxy reconnect = script.create(new WifiReconnectProxy(), "bsid", "HUB", "ssid", "DoorNet");
        reconnect.start();
        assertEquals("/app/res/network/reconnect {\"ssid\":\"DoorNet\"}", hubReceived.poll(10, TimeUnit.SECONDS));
        ScriptSide.wifi(true, "Home");
        assertEquals("Please connect your phone to DoorNet using your Wi-Fi settings", progressMessage());
        ScriptSide.wifi(true, "DoorNet");
        assertEquals("Your phone is connected to DoorNet. Searching for smart hub", progressMessage());
        script.next("onSuccess");
        assertEquals("{\"bsid\":\"HUB\"}", queries.poll(1, TimeUnit.SECONDS));

        // No answer, last try
        answering = false;
        reconnect = script.create(new WifiReconnectProxy(), "bsid", "HUB", "ssid", "DoorNet");
        reconnect.start();
        reconnect.attempts = 10;
        assertEquals(651, script.next("onError").get("code"));
    }

    private ScanResult network(String ssid) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + ssid.length(), "[WPA2-PSK-CCMP][ESS]", -50, 2412);
    }

    private Map join(String ssid, String callback) throws Exception {
        script.create(new ConnectToWiFiNetworkProxy(), "ssid", ssid, "pass", "secret").start();
        return script.next(callback);
    }

    @Test
    public void phoneJoinsANetworkOrSaysWhyNot() throws Exception {
        WifiManager wifi = ScriptSide.wifiManager();
        ScriptSide.wifi(false, null);
        assertEquals("Wifi is disabled", join("DoorNet", "onError").get("description"));

        ScriptSide.wifi(true, "Home");
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home"), network("Other")));
        Map notFound = join("DoorNet", "onError");
        assertEquals(7240, notFound.get("code"));
        assertEquals("Network not found", notFound.get("description"));

        shadowOf(wifi).setScanResults(Arrays.asList(network("Home"), network("DoorNet")));
        script.create(new ConnectToWiFiNetworkProxy(), "ssid", "DoorNet", "pass", "secret").start();
        ScriptSide.idleUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 10000);
        WifiConfiguration configured = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DoorNet\"", configured.SSID);
        assertEquals("\"secret\"", configured.preSharedKey);
        ScriptSide.wifi(true, "DoorNet");
        script.next("onSuccess");

        // Configured again, but the phone never gets there
        ScriptSide.wifi(true, "Home");
        assertEquals("Did not connect", join("DoorNet", "onError").get("description"));
    }
}
