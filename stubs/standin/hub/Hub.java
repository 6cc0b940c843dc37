/*
 * Part of the plain stand-in smart-door hub and its cloud (see HubServer): one stand-in hub, its
 * memory (users, phones, sessions, stored settings, processes waiting for input) and its answers,
 * computed from what the phone sends. Its public methods are the test API for one hub.
 */
package standin.hub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hub {
    /** Typed pushed messages of the app's poll (the "type" field). */
    public static final int DEVICE_DATA = 1, USER_DATA = 2, DEVICE_SETTINGS = 3, USER_SETTINGS = 4,
            PHONE_SETTINGS = 5, BASESTATION_SETTINGS = 6, USER_ACCESS = 7, HUB_ONLINE = 10,
            CREDENTIALS = 20, GENERIC_DATA = 30;
    static final int PRODUCT_TYPE = 1;

    final String bsid;
    final int version;
    final String address;
    int port;
    private String name;
    private volatile boolean online = true;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Phone> phones = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Waiting> waiting = new HashMap<>();
    private final Map<String, String> stored = new HashMap<>();
    private String lastAction;

    static final class User {
        String id, name, password, code;
        boolean admin;
    }

    static final class Phone {
        String id, password, secret, name;
        User user;
    }

    static final class Session {
        String id, secret, phoneSecret;
        Phone phone; // null for a hotspot session
        boolean cloud, restricted;
        final List<JSONObject> queue = new ArrayList<>();
    }

    /** A process that asked the phone for more input (continued by app/res/process). */
    static final class Waiting {
        Session session;
        String path;
        JSONObject data;
    }

    Hub(String bsid, int version, String address) {
        this.bsid = bsid;
        this.version = version;
        this.address = address;
        this.name = "Hub " + bsid;
    }

    // ---- test API ----

    public String bsid() {
        return bsid;
    }

    /** https://address:port/ (what the app builds from a discovered address; the hotspot URL). */
    public String url() {
        return "https://" + address + ":" + port + "/";
    }

    /** Adds a user who may register phones; returns the user's access code for app/remoteregister. */
    public synchronized String addUser(String userName, String password, boolean admin) {
        return newUser(userName, password, admin).code;
    }

    /** Offline: the hub answers 502 and no discovery; its cloud sessions are told on their poll. */
    public synchronized void setOnline(boolean on) throws JSONException {
        if (online != on) {
            online = on;
            for (Session s : sessions.values()) {
                if (s.cloud) {
                    s.queue.add(typed(HUB_ONLINE, new JSONObject().put("isBasestationOnline", on).toString()));
                }
            }
        }
    }

    boolean isOnline() {
        return online;
    }

    /** Queues a typed message (see the constants) for every session's next poll. */
    public synchronized void push(int type, String data) throws JSONException {
        for (Session s : sessions.values()) {
            s.queue.add(typed(type, data));
        }
    }

    /** Changes a user's admin flag and tells that user's sessions (a credentials update). */
    public synchronized void setAdmin(String userName, boolean admin) throws JSONException {
        user(userName).admin = admin;
        credentialsUpdate();
    }

    /** Renames the hub and tells every logged-in phone (a credentials update). */
    public synchronized void setName(String hubName) throws JSONException {
        name = hubName;
        credentialsUpdate();
    }

    /** Ends every session: their next request is refused with 403. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    /** The JSON text stored at a path (app/res/..., hub/wifi, app/res/network/reconnect), or null. */
    public synchronized String stored(String path) {
        return stored.get(path);
    }

    /** The decrypted data of the last app/action. */
    public synchronized String lastAction() {
        return lastAction;
    }

    // ---- served paths ----

    /** app/register: a user's name and password register a new phone. */
    synchronized HubServer.Reply register(JSONObject b) throws JSONException {
        User u = userOrNull(b.optString("username"));
        if (u == null || !u.password.equals(b.optString("password"))) {
            return HubServer.Reply.error(403, "Wrong user name or password");
        }
        return HubServer.Reply.ok(newPhone(u, b.optString("info1")));
    }

    synchronized User userWithCode(String code) {
        for (User u : users) {
            if (u.code.equals(code)) {
                return u;
            }
        }
        return null;
    }

    /** app/remoteregister through the cloud, for the user the access code named. */
    synchronized HubServer.Reply registerRemote(User u, JSONObject b) throws JSONException {
        if (!u.password.equals(b.optString("userPassword"))) {
            return HubServer.Reply.error(403, "Wrong user password");
        }
        if (!online) {
            return HubServer.Reply.offline();
        }
        return HubServer.Reply.ok(newPhone(u, b.optString("phoneName")));
    }

    /**
     * app/connect (restricted false) and app/connectrestricted. A connect to the hub itself with
     * no phoneId is the hotspot login (no phone, phone secret "-"). A restricted cloud login needs
     * no user password and works while the hub is offline.
     */
    synchronized HubServer.Reply connect(JSONObject b, boolean cloud, boolean restricted) throws JSONException {
        if (b.has("bsid") && !bsid.equals(b.optString("bsid"))) {
            return HubServer.Reply.error(403, "Wrong hub");
        }
        Phone phone = null;
        if (cloud || b.has("phoneId")) {
            phone = phones.get(b.optString("phoneId"));
            if (phone == null || !phone.password.equals(b.optString("phonePassword"))) {
                return HubServer.Reply.error(403, "Unknown phone or wrong phone password");
            }
            if (!restricted && !phone.user.password.equals(b.optString("userPassword", null))) {
                return HubServer.Reply.error(403, "Wrong user password");
            }
        }
        if (!online && !restricted) {
            return HubServer.Reply.offline();
        }
        Session s = new Session();
        s.id = HubCrypto.random(12);
        s.secret = HubCrypto.random(24);
        s.phone = phone;
        s.phoneSecret = phone == null ? "-" : phone.secret;
        s.cloud = cloud;
        s.restricted = restricted;
        sessions.put(s.id, s);
        return HubServer.Reply.ok(new JSONObject().put("bsid", bsid).put("sessionId", s.id)
                .put("sessionSecret", s.secret).put("communicationType", b.optInt("communicationType", 3))
                .put("data", name).put("isAdmin", phone != null && phone.user.admin)
                .put("isBasestationOnline", online).put("hubVersion", version)
                .put("serverTime", System.currentTimeMillis()));
    }

    /** app/action through the cloud: phone, user password, signature and time checked, data decrypted. */
    synchronized HubServer.Reply action(JSONObject b) throws Exception {
        Phone phone = phones.get(b.optString("phoneId"));
        String time = Long.toString(b.optLong("time"));
        String data = b.optString("data");
        if (phone == null || !phone.password.equals(b.optString("phonePassword"))
                || !phone.user.password.equals(b.optString("userPassword", null))
                || !HubCrypto.sign(phone.secret, time + ":" + data).equals(b.optString("phoneSig"))) {
            return HubServer.Reply.error(403, "Bad login or signature");
        }
        if (Math.abs(System.currentTimeMillis() - b.optLong("time")) > 60000) {
            return HubServer.Reply.ok(new JSONObject().put("isBadTime", true));
        }
        if (!online) {
            return HubServer.Reply.offline();
        }
        lastAction = b.optBoolean("isEncrypted") ? HubCrypto.decrypt(phone.secret, time, data) : data;
        return HubServer.Reply.ok(new JSONObject().put("bsid", bsid).put("time", System.currentTimeMillis()));
    }

    /**
     * A signed session request (sent to the hub at its path, or to the cloud at app/res/request
     * with the path in the body, or at app/res/messages). Answers {time, messages, signature}, the
     * messages being a JSON array in a string; 202 when it has no messages yet.
     */
    synchronized HubServer.Reply request(JSONObject b, String urlPath, boolean cloud) throws Exception {
        Session s = sessions.get(b.optString("sessionId"));
        if (s == null || s.cloud != cloud || !bsid.equals(b.optString("bsid"))) {
            return HubServer.Reply.error(403, "Invalid session");
        }
        String time = Long.toString(b.optLong("time"));
        String data = b.optString("data", "");
        String packet = time + ":" + data;
        if (!HubCrypto.sign(s.secret, packet).equals(b.optString("sessionSig"))
                || !HubCrypto.sign(s.phoneSecret, packet).equals(b.optString("phoneSig"))) {
            return HubServer.Reply.error(403, "Bad signature");
        }
        boolean encrypted = b.optBoolean("isEncrypted");
        if (encrypted != version >= 300) {
            return HubServer.Reply.error(403, encrypted ? "Hub does not take encrypted packets" : "Packet must be encrypted");
        }
        if (encrypted) {
            try {
                data = HubCrypto.decrypt(s.phoneSecret, time, data);
            } catch (Exception e) {
                return HubServer.Reply.error(403, "Packet does not decrypt");
            }
        }
        String path = "app/res/request".equals(urlPath) ? b.optString("path") : urlPath;
        List<JSONObject> out = new ArrayList<>();
        if ("app/res/messages".equals(path)) {
            out.addAll(s.queue);
            s.queue.clear();
        } else if (!online) {
            return HubServer.Reply.offline();
        } else if (!serve(s, path, b.optString("processId", "0"), data, out)) {
            return HubServer.Reply.error(404, "No such path: " + path);
        } else if (out.isEmpty()) {
            return new HubServer.Reply(202, null);
        }
        JSONArray messages = new JSONArray();
        for (JSONObject m : out) {
            if (version >= 300 && m.has("data")) {
                m.put("data", HubCrypto.encrypt(s.phoneSecret, Long.toString(m.getLong("time")), m.getString("data")));
                m.put("isEncrypted", true);
            }
            messages.put(m);
        }
        long now = System.currentTimeMillis();
        String text = messages.toString();
        return HubServer.Reply.ok(new JSONObject().put("time", now).put("messages", text)
                .put("signature", HubCrypto.sign(s.secret, now + ":" + text)));
    }

    /** Does the work of one path; false for a path the hub does not have. */
    private boolean serve(Session s, String path, String pid, String data, List<JSONObject> out) throws JSONException {
        User user = s.phone == null ? null : s.phone.user;
        JSONObject d;
        if ("app/res/admin".equals(path)) {
            // Hotspot admin check (data: the hub name the phone saw): in progress now, result on the poll.
            out.add(process(pid, 1, "Checking for an admin", 0));
            s.queue.add(process(pid, 0, new JSONObject().put("hasAdmin", hasAdmin()).put("name", name).toString(), 0));
            return true;
        }
        try {
            d = data.isEmpty() ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            out.add(error(pid, 3, "Invalid input"));
            return true;
        }
        switch (path) {
        case "app/res/users/admin": // first admin, over the hotspot session
            if (hasAdmin()) {
                out.add(error(pid, 15, "An admin is already registered"));
            } else if (d.optString("username").isEmpty() || d.optString("password").isEmpty()) {
                out.add(error(pid, 5, "User name and password needed"));
            } else {
                User u = newUser(d.getString("username"), d.getString("password"), true);
                out.add(process(pid, 0, newPhone(u, d.optString("phoneName")).toString(), 0));
            }
            return true;
        case "app/res/users/changepassword":
            if (user == null || s.restricted) {
                out.add(error(pid, 15, "Not allowed on this session"));
            } else if (!user.password.equals(d.optString("oldUserPassword"))) {
                out.add(error(pid, 601, "Wrong password"));
            } else if (d.optString("newUserPassword").isEmpty()) {
                out.add(error(pid, 5, "New password needed"));
            } else {
                user.password = d.getString("newUserPassword");
                out.add(process(pid, 0, new JSONObject().put("message", "Password changed").toString(), 0));
            }
            return true;
        case "app/res/base/info":
            out.add(process(pid, 0, new JSONObject().put("Hub Name", name).put("Product Type", PRODUCT_TYPE)
                    .put("Hub Version", version).put("bsid", bsid).put("Users", users.size()).toString(), 0));
            return true;
        case "app/res/process": { // continues the waiting process of that id; its result comes on the poll
            Waiting w = waiting.remove(pid);
            if (w == null) {
                return false;
            }
            merge(w.data, d);
            stored.put(w.path, w.data.toString());
            w.session.queue.add(process(pid, 0, w.data.toString(), 0));
            return true;
        }
        case "hub/wifi":
        case "app/res/network/reconnect":
            if (d.optString("ssid").isEmpty()) {
                out.add(error(pid, 5, "Network name needed"));
            } else {
                stored.put(path, d.toString());
                out.add(process(pid, 0, new JSONObject().put("ssid", d.getString("ssid"))
                        .put("message", "Joining " + d.getString("ssid")).toString(), 0));
            }
            return true;
        default:
            if (!path.startsWith("app/res/")) {
                return false;
            }
            if (d.optBoolean("awaitInput")) {
                // Asks for more input (app/res/process) within appTimeout seconds.
                int timeout = d.optInt("appTimeout", 30);
                d.remove("awaitInput");
                d.remove("appTimeout");
                Waiting w = new Waiting();
                w.session = s;
                w.path = path;
                w.data = d;
                waiting.put(pid, w);
                out.add(process(pid, 1, new JSONObject().put("prompt", "More input needed").put("path", path).toString(), timeout));
            } else {
                // Any other resource: the fields sent are stored, the stored object is the result.
                JSONObject value = stored.containsKey(path) ? new JSONObject(stored.get(path)) : new JSONObject();
                if (d.length() > 0) {
                    merge(value, d);
                    stored.put(path, value.toString());
                }
                out.add(process(pid, 0, value.toString(), 0));
            }
            return true;
        }
    }

    // ---- helpers ----

    private User newUser(String userName, String password, boolean admin) {
        if (userOrNull(userName) != null) {
            throw new IllegalArgumentException("User exists: " + userName);
        }
        User u = new User();
        u.id = Integer.toString(users.size() + 1);
        u.name = userName;
        u.password = password;
        u.admin = admin;
        u.code = HubCrypto.random(5).toUpperCase();
        users.add(u);
        return u;
    }

    private JSONObject newPhone(User u, String phoneName) throws JSONException {
        Phone p = new Phone();
        p.id = HubCrypto.random(8);
        p.password = HubCrypto.random(16);
        p.secret = HubCrypto.random(24);
        p.name = phoneName;
        p.user = u;
        phones.put(p.id, p);
        return new JSONObject().put("bsid", bsid).put("phoneId", p.id).put("phoneSecret", p.secret)
                .put("phonePassword", p.password).put("name", name).put("message", "Phone registered with " + name)
                .put("isAdmin", u.admin).put("userId", u.id).put("userName", u.name);
    }

    private User userOrNull(String userName) {
        for (User u : users) {
            if (u.name.equals(userName)) {
                return u;
            }
        }
        return null;
    }

    private User user(String userName) {
        User u = userOrNull(userName);
        if (u == null) {
            throw new IllegalArgumentException("No user " + userName);
        }
        return u;
    }

    private boolean hasAdmin() {
        for (User u : users) {
            if (u.admin) {
                return true;
            }
        }
        return false;
    }

    private void credentialsUpdate() throws JSONException {
        for (Session s : sessions.values()) {
            if (s.phone != null) {
                s.queue.add(typed(CREDENTIALS, new JSONObject().put("isAdmin", s.phone.user.admin)
                        .put("hubName", name).toString()));
            }
        }
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String key = it.next();
            into.put(key, from.get(key));
        }
    }

    private static JSONObject process(String pid, int state, String data, int appTimeout) throws JSONException {
        JSONObject m = new JSONObject().put("processId", pid).put("processState", state).put("data", data)
                .put("time", System.currentTimeMillis()).put("isEncrypted", false);
        return appTimeout > 0 ? m.put("appTimeout", appTimeout) : m;
    }

    private static JSONObject error(String pid, int code, String description) throws JSONException {
        return process(pid, -1, new JSONObject().put("code", code).put("description", description).toString(), 0);
    }

    private static JSONObject typed(int type, String data) throws JSONException {
        return new JSONObject().put("type", type).put("data", data).put("time", System.currentTimeMillis())
                .put("isEncrypted", false);
    }
}
