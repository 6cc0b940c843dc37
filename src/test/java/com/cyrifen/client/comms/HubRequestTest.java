package com.cyrifen.client.comms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.SslHelper;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C10, C15: a request over a hub session and the hub's messages dispatched to the waiting process
 * and to module events; requests that get no usable answer end in the error meant for it.
 * The hub is a loopback HTTP server answering each request body with "status body".
 */
@RunWith(RobolectricTestRunner.class)
public class HubRequestTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final BlockingQueue<Map> results = new LinkedBlockingQueue<>();
    private interface Hub {
        String answer(JSONObject request) throws Exception;
    }

    private volatile Hub hub;
    private HttpServer server;
    private CyriFenCommsModule module;

    @Before
    public void setUp() throws Exception {
        module = new CyriFenCommsModule();
        server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.createContext("/", exchange -> {
            String reply;
            try {
                reply = hub.answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            } catch (Exception e) {
                reply = "500 " + e;
            }
            byte[] body = reply.substring(4).getBytes(UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        SessionRegistry.clearAll();
    }

    private String url(String scheme, int port) {
        return scheme + "://127.0.0.1:" + port + "/";
    }

    private KrollFunction record(String callback) {
        return (object, data) -> {
            data.put("callback", callback);
            results.add(data);
            return null;
        };
    }

    private <T extends KrollProxy> T create(T proxy, Object... keysAndValues) {
        KrollDict dict = new KrollDict();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        dict.put("onSuccess", record("onSuccess"));
        dict.put("onError", record("onError"));
        dict.put("onProgress", record("onProgress"));
        proxy.handleCreationDict(dict);
        return proxy;
    }

    private Map next(String callback) throws InterruptedException {
        Map result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no " + callback, result);
        assertEquals(String.valueOf(result), callback, result.get("callback"));
        return result;
    }

    private static JSONObject message(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    @Test
    public void hubMessagesReachTheProcessAndTheModule() throws Exception {
        CredentialStorage.saveBasestation(new BasestationCredentials("HUB", "phone", "pw", "phoneSecret", "Garage", false));
        // hubVersion 300: request data goes encrypted, and encrypted answers are decrypted
        Session session = new Session(1, 1, "HUB", "session1", url("http", server.getAddress().getPort()),
                "sessionSecret", "phoneSecret", false, SslHelper.acceptAllVerifier, null, null, false, 300, 0);
        SessionRegistry.register(session);
        BlockingQueue<Map> events = new LinkedBlockingQueue<>();
        module.addEventListener("deviceData", (object, data) -> events.add(data));
        StringBuilder received = new StringBuilder();

        hub = request -> {
            String processId = request.getString("processId");
            received.append(session.decryptPacket(request.getString("data"), request.getString("time")));
            JSONArray messages = new JSONArray()
                    .put(message("type", 10, "data", "{\"isBasestationOnline\":true}"))
                    .put(message("processId", processId, "processState", 1, "data", "half", "appTimeout", 30))
                    .put(message("processId", processId, "processState", 0, "time", 77,
                            "isEncrypted", true, "data", session.encryptPacket("done", "77")))
                    .put(message("type", 1, "data", "dev"));
            return "200 " + message("time", 1, "messages", messages.toString());
        };
        create(new RequestProxy(), "bsid", "HUB", "path", "app/res/door", "data", "{\"open\":1}").start();

        Map progress = next("onProgress");
        assertEquals(1, progress.get("state"));
        assertEquals("half", progress.get("result"));
        Map success = next("onSuccess");
        assertEquals("done", success.get("result"));
        assertEquals("HUB", success.get("bsid"));
        assertEquals("{\"open\":1}", received.toString());
        Map event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("dev", event.get("data"));
        assertEquals("HUB", event.get("bsid"));
        KrollDict listed = ((KrollDict[]) module.getCredentials().get("list"))[0];
        assertEquals(true, listed.get("isBasestationOnline"));
        assertEquals(1, listed.get("login"));
        assertEquals(300, listed.get("hubVersion"));

        // An error state carries the hub's error
        hub = request -> "200 " + message("time", 1, "messages", new JSONArray().put(message(
                "processId", request.getString("processId"), "processState", -1,
                "data", "{\"code\":900,\"description\":\"Smart Device busy\"}")));
        create(new RequestProxy(), "bsid", "HUB", "path", "app/res/door").start();
        assertEquals(900, next("onError").get("code"));

        // Bad gateway: the hub is offline and its session ends
        hub = request -> "502 ";
        create(new RequestProxy(), "bsid", "HUB", "path", "app/res/door").start();
        Map offline = next("onError");
        assertEquals(9, offline.get("code"));
        assertEquals("Garage is not currently online or is unreachable.", offline.get("description"));
        create(new RequestProxy(), "bsid", "HUB", "path", "app/res/door").start();
        assertEquals(600, next("onError").get("code"));
    }

    @Test
    public void unansweredRequestsMapToTheirErrors() throws Exception {
        int port = server.getAddress().getPort();
        String cloud = ApiConfig.cloudBaseUrl;
        try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK); ServerSocket plain = new ServerSocket(0, 1, LOOPBACK)) {
            // Plain HTTP where TLS is expected
            new Thread(() -> {
                try (Socket socket = plain.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
            closed.close();
            hub = request -> "404 no such path";
            Object[][] cases = {
                    { url("http", port), 404, "no such path" },
                    { url("https", plain.getLocalPort()), 54, null },
                    { url("http", closed.getLocalPort()), 53, null },
                    { url("http", silent.getLocalPort()), 2, null },
            };
            for (Object[] c : cases) {
                ApiConfig.cloudBaseUrl = (String) c[0];
                create(new GenericRequestProxy(), "path", "app/echo", "data", "{}").start();
                Map error = next("onError");
                assertEquals(c[0].toString(), c[1], error.get("code"));
                if (c[2] != null) {
                    assertEquals(c[2], error.get("description"));
                }
            }
        } finally {
            ApiConfig.cloudBaseUrl = cloud;
        }
    }
}
