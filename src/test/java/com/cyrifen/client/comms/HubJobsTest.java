/*
 * Drives the module's request proxies as a script would, against an in-process HubServer that
 * plays both a hub and the cloud. Each proxy is built from a creation dict whose onSuccess,
 * onError and onProgress callbacks tag the reply map with the callback's name and queue it in that
 * proxy's own queue in replies. next then blocks on that queue and checks which callback fired.
 * setUp starts the server with a version-300 hub and user ann, and points ApiConfig.cloudBaseUrl
 * at the server. tearDown puts every static it touched back, so tests do not leak into each other.
 * Most tests call logIn first, then exercise requests, continued processes, password changes,
 * actions, pushed events and error codes.
 */
package com.cyrifen.client.comms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.Logger;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.storage.CredentialStorage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.hub.Hub;
import standin.hub.HubServer;

/**
 * C10-C15, C20 end to end from the script's side against the stand-in hub and cloud: register
 * locally, log in, then requests (encrypted for hubVersion >= 300), continued processes, password
 * change, cloud action and request, hub-pushed events; and the errors these jobs end in.
 */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest {

    /**
     * There is one queue per proxy, so replies from two proxies running at once, as in
     * stoppedRequestStaysSilentWhileAWaitingOneTimesOut, never mix. The map is concurrent because
     * callbacks can land from threads other than the test's.
     */
    private final Map<Object, BlockingQueue<Map>> replies = new ConcurrentHashMap<>();
    private HubServer server;
    private Hub hub;
    private CyriFenCommsModule module;
    /**
     * Holds the cloudBaseUrl that was set before this test, so tearDown can restore the static
     * field.
     */
    private String cloud;

    @Before
    public void setUp() throws Exception {
        module = new CyriFenCommsModule();
        server = new HubServer(0, 0, 0).start();
        // Version 300 puts this hub in the encrypted range named in the class comment. The plain
        // hub added later uses 200.
        hub = server.addHub("HUB3", 300, "127.0.0.1");
        hub.addUser("ann", "pw1", true);
        server.pointApp(null);
        cloud = ApiConfig.cloudBaseUrl;
        // A static field shared by every test, so its old value was saved above before it is
        // overwritten.
        ApiConfig.cloudBaseUrl = server.cloudUrl();
        // A script lists the stored hubs first; this also starts the module's helpers
        module.getCredentials();
    }

    @After
    public void tearDown() {
        // Sessions are cleared before the server stops, so none is left registered against a
        // server that no longer answers.
        SessionRegistry.clearAll();
        server.stop();
        ApiConfig.cloudBaseUrl = cloud;
        // These undo configurationReachesTheWire's setAppVersion and setLoggingLevel calls.
        module.setAppVersion("");
        Logger.setLogMask(65535);
        // These system properties are read by the module (RegisterLoginTest sets
        // comms.discoveryPort). They live for the whole JVM, so they are cleared here.
        for (String key : new String[] { "cloudBaseUrl", "hubPort", "discoveryAddress", "discoveryPort" }) {
            System.clearProperty("comms." + key);
        }
    }

    /** The script's part: a creation dict with the callbacks, each reply queued for its proxy. */
    private <T extends MyExtension> T create(T proxy, Object... keysAndValues) {
        // The queue is registered before handleCreationDict and start, so a callback that fires at
        // once already has somewhere to land.
        BlockingQueue<Map> queue = new LinkedBlockingQueue<>();
        replies.put(proxy, queue);
        KrollDict dict = new KrollDict();
        // Arguments alternate key and value. For example, ("bsid", "HUB3", "path", "app/res/door")
        // gives two entries. An odd count throws ArrayIndexOutOfBoundsException, and a non-String
        // key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        for (String callback : new String[] { "onSuccess", "onError", "onProgress" }) {
            // Each lambda captures its own callback name and this proxy's queue. The name is
            // written into the data map so next can tell which callback fired. add on an unbounded
            // LinkedBlockingQueue returns true.
            dict.put(callback, (KrollFunction) (self, data) -> {
                data.put("callback", callback);
                return queue.add(data);
            });
        }
        proxy.handleCreationDict(dict);
        return proxy;
    }

    private Map next(MyExtension proxy, String callback) throws InterruptedException {
        // poll returns null after 20 seconds with no reply, and the assertion below turns that
        // into a failure naming the expected callback.
        Map reply = replies.get(proxy).poll(20, TimeUnit.SECONDS);
        assertNotNull("no " + callback, reply);
        // The message is the whole reply, so an onError arriving where onSuccess was expected
        // shows its code and description.
        assertEquals(String.valueOf(reply), callback, reply.get("callback"));
        return reply;
    }

    /** Creates the proxy, calls start() as the script does and waits for the callback. */
    private Map start(MyExtension proxy, String callback, Object... keysAndValues) throws Exception {
        // start is looked up on the proxy's runtime class, so every proxy type passed here as
        // MyExtension is started the same way.
        create(proxy, keysAndValues).getClass().getMethod("start").invoke(proxy);
        return next(proxy, callback);
    }

    /** Registers with the hub by IP, then logs in (rememberMe) over the cloud (2) or the LAN (1). */
    private void logIn(Hub to, String ip, int serverType) throws Exception {
        // The local registration stores the hub and password. The ConnectProxy login after it then
        // depends on that stored entry.
        start(new LocalRegisterProxy(), "onSuccess", "ip", ip, "user", "ann", "pass", "pw1");
        start(new ConnectProxy(), "onSuccess", "bsid", to.bsid(), "userPassword", "pw1", "serverType", serverType,
                "rememberMe", true);
        // The hub-info refresh that follows the login stores the product type
        waitFor("hub info", () -> Integer.valueOf(1).equals(listed(to.bsid()).get("productType")));
    }

    private static void assertJson(String expected, Object actual) throws Exception {
        // Both strings are reparsed and reserialized, so whitespace differences do not matter.
        // actual must be a String, otherwise the cast throws.
        assertEquals(new JSONObject(expected).toString(), new JSONObject((String) actual).toString());
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, so about 10 seconds. The final check after the
        // loop lets a condition that turns true at the last moment still pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private KrollDict listed(String bsid) {
        // Returns null when the bsid is not stored. Callers that chain .get on the result then
        // fail with a NullPointerException instead of an assertion.
        for (KrollDict listed : (KrollDict[]) module.getCredentials().get("list")) {
            if (bsid.equals(listed.get("bsid"))) {
                return listed;
            }
        }
        return null;
    }

    @Test
    public void requestReachesEncryptedAndPlainHubs() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        // A hub below version 300 over the LAN (Wi-Fi up, found by discovery)
        Hub plain = server.addHub("HUB2", 200, "127.0.0.2");
        // The same user and password as on HUB3, so logIn can register and log in here unchanged.
        plain.addUser("ann", "pw1", true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setLinkSpeed(54);
        // A LAN login without Wi-Fi is refused with code 55 (see RegisterLoginTest.refusedLogins).
        // So the WifiManager shadow is given this completed connection before logging in to the
        // version-200 hub.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
        logIn(plain, "127.0.0.2", 1);

        // The stand-in refuses a packet encrypted for a hub < 300 or plain for one >= 300
        for (Hub h : new Hub[] { hub, plain }) {
            // Each hub must echo the data, name its bsid and store the body under the path. This
            // shows the request really reached that hub in the form it accepts.
            Map done = start(new RequestProxy(), "onSuccess", "bsid", h.bsid(), "path", "app/res/door", "data", "{\"open\":1}");
            assertJson("{\"open\":1}", done.get("result"));
            assertEquals(h.bsid(), done.get("bsid"));
            assertJson("{\"open\":1}", h.stored("app/res/door"));
        }
        // The server logs "<sender> <path>". HUB3 was reached through the cloud's app/res/request,
        // while HUB2 was reached directly over the LAN.
        assertTrue(server.received().contains("cloud app/res/request"));
        assertTrue(server.received().contains("HUB2 app/res/door"));
    }

    @Test
    public void stoppedRequestStaysSilentWhileAWaitingOneTimesOut() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        // awaitInput makes the hub answer with progress instead of a result. A short appTimeout
        // lets the unanswered request end in onError within next's 20-second wait.
        String wait = "{\"awaitInput\":true,\"appTimeout\":1}";
        RequestProxy stopped = create(new RequestProxy(), "bsid", "HUB3", "path", "app/res/door", "data", wait);
        RequestProxy waiting = create(new RequestProxy(), "bsid", "HUB3", "path", "app/res/door", "data", wait);
        stopped.start();
        waiting.start();
        // The first progress reply carries state 1.
        assertEquals(1, next(stopped, "onProgress").get("state"));
        // Stopped after its first progress, so no error is ever delivered to this proxy, while the
        // identical request beside it runs on.
        stopped.stop();
        next(waiting, "onProgress");
        // Code 2 is the error the unanswered process ends in once its appTimeout passes.
        assertEquals(2, next(waiting, "onError").get("code"));
        // Half a second with nothing queued shows the stopped proxy got no callback after stop.
        assertNull(replies.get(stopped).poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void progressProxyContinuesAWaitingProcess() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        RequestProxy request = create(new RequestProxy(), "bsid", "HUB3", "path", "app/res/alarm",
                "data", "{\"awaitInput\":true,\"appTimeout\":30,\"mode\":\"away\"}");
        request.start();
        // The progress reply carries the processId that RequestProgressProxy needs to continue
        // this same process, plus the hub's prompt in result.
        Map asked = next(request, "onProgress");
        assertEquals("More input needed", new JSONObject((String) asked.get("result")).get("prompt"));

        Map sent = start(new RequestProgressProxy(), "onSuccess", "bsid", "HUB3",
                "processId", asked.get("processId"), "data", "{\"pin\":\"1234\"}");
        // The continuation's own success has an empty result. The merged answer arrives on the
        // first proxy instead.
        assertEquals("", sent.get("result"));
        // The hub's final answer comes on the session's poll
        assertJson("{\"mode\":\"away\",\"pin\":\"1234\"}", next(request, "onSuccess").get("result"));
    }

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNew() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        Map wrong = start(new ChangePasswordProxy(), "onError", "bsid", "HUB3", "oldUserPassword", "nope",
                "newUserPassword", "pw2", "rememberMe", true);
        // A wrong old password is refused with code 601 and leaves the stored password at pw1.
        assertEquals(601, wrong.get("code"));
        assertEquals("Wrong password", wrong.get("description"));

        start(new ChangePasswordProxy(), "onSuccess", "bsid", "HUB3", "oldUserPassword", "pw1",
                "newUserPassword", "pw2", "rememberMe", true);
        // rememberMe true is what makes the new password replace the stored one.
        assertEquals("pw2", CredentialStorage.getBasestation("HUB3").getUserPassword());
        // The hub took it too: a new login needs the new password
        start(new ConnectProxy(), "onError", "bsid", "HUB3", "userPassword", "pw1", "serverType", 2);
        start(new ConnectProxy(), "onSuccess", "bsid", "HUB3", "userPassword", "pw2", "serverType", 2);
    }

    @Test
    public void actionSyncsTimeThenSendsEncrypted() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        Map done = start(new ActionProxy(), "onSuccess", "bsid", "HUB3", "data", "{\"door\":\"open\"}");
        assertEquals("HUB3", done.get("result"));
        assertEquals("{\"door\":\"open\"}", hub.lastAction());
        // The time sync must come immediately before the action in the server's log. For example,
        // if "cloud app/time" is at index 4, "cloud app/action" must be at index 5.
        assertEquals(server.received().indexOf("cloud app/time") + 1, server.received().indexOf("cloud app/action"));

        // forgetMe drops the stored password, so the next action has none and ends in code 621.
        module.forgetMe("HUB3");
        assertEquals(621, start(new ActionProxy(), "onError", "bsid", "HUB3", "data", "{}").get("code"));
    }

    @Test
    public void offlineHubEndsInBadGateway() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        hub.setOnline(false);
        Map offline = start(new ActionProxy(), "onError", "bsid", "HUB3", "data", "{}");
        // An offline hub maps to code 9, with a description naming the hub.
        assertEquals(9, offline.get("code"));
        assertEquals("Hub HUB3 is not currently online or is unreachable.", offline.get("description"));
        offline = start(new RequestProxy(), "onError", "bsid", "HUB3", "path", "app/res/door");
        // The whole error map is the message, so a mismatch shows which code came back instead.
        assertEquals(offline.toString(), "Hub HUB3 is not currently online or is unreachable.", offline.get("description"));
        // The bad gateway ended the session
        assertEquals(600, start(new RequestProxy(), "onError", "bsid", "HUB3", "path", "app/res/door").get("code"));
    }

    @Test
    public void missingParametersAndNoSessionAreRefusedBeforeSending() throws Exception {
        // Each row holds a proxy, the expected code, the expected description, and the creation
        // arguments. No login happens in this test, so the rows that supply every parameter get
        // 600. The rows missing one get 5, which shows the parameter checks run before the session
        // check.
        Object[][] cases = {
                { new RequestProxy(), 5, "Smart Hub not specified", new Object[] { "path", "app/res/door" } },
                { new RequestProxy(), 5, "Path not specified", new Object[] { "bsid", "HUB3" } },
                { new ActionProxy(), 5, "Smart Hub not specified", new Object[] { "data", "{}" } },
                { new ChangePasswordProxy(), 5, "New password not specified", new Object[] { "bsid", "HUB3", "oldUserPassword", "a" } },
                { new GenericRequestProxy(), 5, "Path not specified", new Object[] { "data", "{}" } },
                { new RequestProgressProxy(), 5, "Smart Hub not specified", new Object[] { "processId", "1" } },
                { new RequestProxy(), 600, "Not logged in", new Object[] { "bsid", "HUB3", "path", "app/res/door" } },
                { new RequestProgressProxy(), 600, "Not logged in", new Object[] { "bsid", "HUB3", "processId", "1" } },
                { new ChangePasswordProxy(), 600, "Not logged in", new Object[] { "bsid", "HUB3", "oldUserPassword", "a", "newUserPassword", "b" } },
        };
        for (Object[] c : cases) {
            // The cast spreads the arguments as varargs, instead of passing the array as a single
            // element.
            Map error = start((MyExtension) c[0], "onError", (Object[]) c[3]);
            assertEquals(c[0] + " " + c[2], c[1], error.get("code"));
            assertEquals(c[2], error.get("description"));
        }
        // An empty server log proves every refusal happened before anything was sent.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void hubPushedEventsReachModuleListeners() throws Exception {
        logIn(hub, "127.0.0.1", 2);
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        String[] names = { "deviceData", "userData", "deviceSettings", "userSettings", "phoneSettings",
                "basestationSettings", "userAccess", "genericData" };
        for (String name : names) {
            // Each listener records its own event name, so the loop below can match name to type.
            module.addEventListener(name, (self, data) -> events.add(new Object[] { name, data }));
        }
        int[] types = { Hub.DEVICE_DATA, Hub.USER_DATA, Hub.DEVICE_SETTINGS, Hub.USER_SETTINGS, Hub.PHONE_SETTINGS,
                Hub.BASESTATION_SETTINGS, Hub.USER_ACCESS, Hub.GENERIC_DATA };
        for (int type : types) {
            // Pushed in the same order as names, so the i-th event must carry names[i]. This
            // relies on the events arriving in the order they were pushed.
            hub.push(type, "{\"n\":" + type + "}");
        }
        for (int i = 0; i < types.length; i++) {
            Object[] event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
            assertEquals(names[i], event[0]);
            assertEquals("HUB3", ((Map) event[1]).get("bsid"));
            assertEquals("{\"n\":" + types[i] + "}", ((Map) event[1]).get("data"));
        }

        // Credentials updates: renamed hub, admin flag dropped, then a loginState event
        module.addEventListener("loginState", (self, data) -> events.add(new Object[] { "loginState", data }));
        hub.setName("Porch");
        hub.setAdmin("ann", false);
        // A rename and the removal of the admin flag both have to reach the stored credentials.
        waitFor("credentials updated", () -> "Porch".equals(listed("HUB3").get("name"))
                && listed("HUB3").get("admin").equals(false));
        // After the credentials update, a loginState event carries the list. With one hub stored,
        // entry 0 is the renamed one.
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertEquals("loginState", event[0]);
        assertEquals("Porch", ((KrollDict[]) ((Map) event[1]).get("list"))[0].get("name"));

        // Hub online state
        assertEquals(true, listed("HUB3").get("isBasestationOnline"));
        assertEquals(300, listed("HUB3").get("hubVersion"));
        // The hub going offline must reach the stored isBasestationOnline flag without any request
        // from the test.
        hub.setOnline(false);
        waitFor("hub offline", () -> listed("HUB3").get("isBasestationOnline").equals(false));
    }

    @Test
    public void genericCloudRequestAnswersTheBody() throws Exception {
        // No login is made here: a generic request goes to the cloud alone, so the reply has no
        // bsid.
        Map done = start(new GenericRequestProxy(), "onSuccess", "path", "app/time", "data", "{}");
        assertTrue(new JSONObject((String) done.get("result")).getLong("time") > 0);
        assertNull(done.get("bsid"));
    }

    @Test
    public void configurationReachesTheWire() throws Exception {
        module.setAppVersion("7.1.0");
        ApiConfig.cloudBaseUrl = "http://cloud.invalid/";
        module.setServerVersion("127.0.0.1:" + server.cloudUrl().split(":")[2].replace("/", ""));
        assertEquals(server.cloudUrl(), ApiConfig.cloudBaseUrl);
        start(new GenericRequestProxy(), "onSuccess", "path", "app/time", "data", "{}");
        // The module's app version must appear at the start of the User-Agent the server saw.
        assertTrue(server.lastUserAgent(), server.lastUserAgent().startsWith("SddComms/7.1.0 (Android "));

        module.setLoggingLevel(3);
        // After level 3, level 1 is enabled but level 3 is not.
        assertTrue(Logger.isLevelEnabled(1));
        assertFalse(Logger.isLevelEnabled(3));
        assertEquals("2.19.1", module.getModuleVersion());
    }

    @Test
    public void unansweredCloudRequestsMapToTheirErrors() throws Exception {
        // Each endpoint forces one failure. A backlog-1 socket that is never accepted gives a
        // connection with no answer (code 2). One accept that answers plain HTTP to a TLS client
        // gives code 54. A bound-then-closed port refuses the connection (code 53). The real
        // server's unknown path app/echo gives 404.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket silent = new ServerSocket(0, 1, loopback); ServerSocket plain = new ServerSocket(0, 1, loopback)) {
            // Plain HTTP where TLS is expected
            new Thread(() -> {
                try (Socket socket = plain.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            // Binding and then closing frees a local port, so connecting to it is refused.
            ServerSocket closed = new ServerSocket(0, 1, loopback);
            closed.close();
            Object[][] cases = {
                    { server.cloudUrl(), 404, "No such path" },
                    { "https://127.0.0.1:" + plain.getLocalPort() + "/", 54, null },
                    { "http://127.0.0.1:" + closed.getLocalPort() + "/", 53, null },
                    { "http://127.0.0.1:" + silent.getLocalPort() + "/", 2, null },
            };
            for (Object[] c : cases) {
                // Each row overwrites the static cloud URL, and tearDown restores it.
                ApiConfig.cloudBaseUrl = (String) c[0];
                Map error = start(new GenericRequestProxy(), "onError", "path", "app/echo", "data", "{}");
                assertEquals(c[0].toString(), c[1], error.get("code"));
                if (c[2] != null) {
                    assertTrue(error.toString(), error.get("description").toString().contains((String) c[2]));
                }
            }
        }
    }
}
