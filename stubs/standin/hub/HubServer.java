/*
 * Plain stand-in for a smart-door hub (a device that commands door hardware) and its cloud, for
 * runs and tests on loopback. Neither the device nor its cloud can be had here; this small server
 * answers the app's paths with the fields the app parses, computed from what it is sent and kept
 * in memory (Hub.java). Each hub: HTTPS on its own loopback address, one port shared by all hubs,
 * with a self-signed certificate made at start whose CN is the hub's bsid. The cloud: plain HTTP on
 * 127.0.0.1. Discovery: UDP on 127.0.0.1; the phone sends one UTF-8 JSON datagram {"bsid":"<bsid>"}
 * or {}, and each online hub (the one named, or all) answers the sender with one datagram
 * {"bsid":"<its bsid>","ip":"<its address>"}.
 *
 * Java API: new HubServer(cloudPort, hubPort, discoveryPort).start() (0 = pick a free port),
 * addHub(bsid, hubVersion, address) -> Hub (addUser, setOnline, push, setAdmin, setName,
 * endSessions, stored, lastAction), hub(bsid), cloudUrl(), hubPort(), discoveryPort(),
 * lastUserAgent(), received(), pointApp(hotspotHub) (sets the app's comms.* properties), stop().
 * Command: java -cp <classes>:<android-all jar> standin.hub.HubServer cloudPort hubPort
 * discoveryPort bsid[,version[,address[,user,password]]] ...
 */
package standin.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HubServer {
    private final int cloudPortWanted;
    private final int discoveryPortWanted;
    private int hubPort;
    private final Map<String, Hub> hubs = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile String lastUserAgent;
    private ExecutorService pool;
    private HttpServer cloud;
    private DatagramSocket udp;

    /** An HTTP answer: status and JSON body (null for none). */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Reply ok(JSONObject body) {
            return new Reply(200, body.toString());
        }

        static Reply error(int status, String description) throws JSONException {
            return new Reply(status, new JSONObject().put("code", status).put("description", description).toString());
        }

        static Reply offline() throws JSONException {
            return error(502, "Smart Hub offline");
        }
    }

    public HubServer(int cloudPort, int hubPort, int discoveryPort) {
        this.cloudPortWanted = cloudPort;
        this.hubPort = hubPort;
        this.discoveryPortWanted = discoveryPort;
    }

    /** Starts the cloud and discovery; hubs start as they are added. */
    public synchronized HubServer start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-hub");
            t.setDaemon(true);
            return t;
        });
        cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), cloudPortWanted), 0);
        cloud.createContext("/", ex -> handle(ex, null));
        cloud.setExecutor(pool);
        cloud.start();
        servers.add(cloud);
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), discoveryPortWanted));
        pool.execute(this::discovery);
        return this;
    }

    /** A hub on its own address (127.0.0.x) at the shared hub port; the first hub fixes a picked port. */
    public synchronized Hub addHub(String bsid, int hubVersion, String address) throws Exception {
        Hub hub = new Hub(bsid, hubVersion, address);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), hubPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(HubCrypto.serverContext(bsid)));
        server.createContext("/", ex -> handle(ex, hub));
        server.setExecutor(pool);
        server.start();
        servers.add(server);
        hubPort = server.getAddress().getPort();
        hub.port = hubPort;
        hubs.put(bsid, hub);
        return hub;
    }

    public Hub hub(String bsid) {
        return hubs.get(bsid);
    }

    public String cloudUrl() {
        return "http://127.0.0.1:" + cloud.getAddress().getPort() + "/";
    }

    public int hubPort() {
        return hubPort;
    }

    public int discoveryPort() {
        return udp.getLocalPort();
    }

    /** The User-Agent header of the last HTTP request, to hub or cloud. */
    public String lastUserAgent() {
        return lastUserAgent;
    }

    /** What came in, in order, as "cloud <path>", "<bsid> <path>" or "udp <datagram>"; polls left out. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Points the app at this server: comms.cloudBaseUrl, hubPort, discoveryAddress/Port, hotspotUrl. */
    public void pointApp(Hub hotspot) {
        System.setProperty("comms.cloudBaseUrl", cloudUrl());
        System.setProperty("comms.hubPort", Integer.toString(hubPort));
        System.setProperty("comms.discoveryAddress", "127.0.0.1");
        System.setProperty("comms.discoveryPort", Integer.toString(discoveryPort()));
        if (hotspot != null) {
            System.setProperty("comms.hotspotUrl", hotspot.url());
        }
    }

    public synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        if (udp != null) {
            udp.close();
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void handle(HttpExchange ex, Hub hub) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            lastUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!path.equals("app/res/messages")) {
                received.add((hub == null ? "cloud" : hub.bsid) + " " + path);
            }
            Reply r;
            try {
                JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                r = hub == null ? cloud(path, body) : hub(hub, path, body);
            } catch (JSONException e) {
                r = Reply.error(400, "Bad JSON: " + e.getMessage());
            } catch (Exception e) {
                r = Reply.error(500, e.toString());
            }
            if (r.body == null) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                byte[] bytes = r.body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(r.status, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (Exception e) {
            // the phone went away
        } finally {
            ex.close();
        }
    }

    /** A hub's own HTTPS paths (LAN and hotspot). An offline hub is unreachable: 502. */
    private Reply hub(Hub hub, String path, JSONObject b) throws Exception {
        if (!hub.isOnline()) {
            return Reply.offline();
        }
        switch (path) {
        case "app/register":
            return hub.register(b);
        case "app/connect":
            return hub.connect(b, false, false);
        default:
            return hub.request(b, path, false);
        }
    }

    /** The cloud's paths; session requests go on to the in-memory hub named by bsid. */
    private Reply cloud(String path, JSONObject b) throws Exception {
        if (path.equals("app/time")) {
            return Reply.ok(new JSONObject().put("time", System.currentTimeMillis()));
        }
        if (path.equals("app/remoteregister")) {
            for (Hub h : hubs.values()) {
                Hub.User u = h.userWithCode(b.optString("remoteRegistrationCode"));
                if (u != null) {
                    return h.registerRemote(u, b);
                }
            }
            return Reply.error(403, "Unknown access code");
        }
        Hub hub = hubs.get(b.optString("bsid"));
        switch (path) {
        case "app/connect":
        case "app/connectrestricted":
        case "app/action":
        case "app/res/request":
        case "app/res/messages":
            if (hub == null) {
                return Reply.error(403, "Unknown hub");
            }
            if (path.equals("app/action")) {
                return hub.action(b);
            }
            return path.startsWith("app/connect") ? hub.connect(b, true, path.equals("app/connectrestricted"))
                    : hub.request(b, path, true);
        default:
            return Reply.error(404, "No such path: " + path);
        }
    }

    private void discovery() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
                received.add("udp " + text);
                String wanted = new JSONObject(text).optString("bsid", "");
                for (Hub h : hubs.values()) {
                    if (h.isOnline() && (wanted.isEmpty() || wanted.equals(h.bsid))) {
                        byte[] answer = new JSONObject().put("bsid", h.bsid).put("ip", h.address).toString()
                                .getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                // socket closed, or a datagram that is not JSON
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: HubServer cloudPort hubPort discoveryPort bsid[,version[,address[,user,password]]] ...");
            System.exit(2);
        }
        HubServer server = new HubServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2])).start();
        for (int i = 3; i < args.length; i++) {
            String[] f = args[i].split(",");
            Hub hub = server.addHub(f[0], f.length > 1 ? Integer.parseInt(f[1]) : 300,
                    f.length > 2 ? f[2] : "127.0.0." + (i - 2));
            System.out.println("hub " + hub.bsid() + " v" + hub.version + " at " + hub.url());
            if (f.length > 4) {
                System.out.println("  user " + f[3] + " (admin), access code " + hub.addUser(f[3], f[4], true));
            }
        }
        System.out.println("cloud " + server.cloudUrl() + ", discovery udp 127.0.0.1:" + server.discoveryPort());
        System.out.println("app settings: -Dcomms.cloudBaseUrl=" + server.cloudUrl() + " -Dcomms.hubPort="
                + server.hubPort() + " -Dcomms.discoveryAddress=127.0.0.1 -Dcomms.discoveryPort="
                + server.discoveryPort() + (args.length > 3 ? " -Dcomms.hotspotUrl=" + server.hubs.get(args[3].split(",")[0]).url() : ""));
    }
}
