/*
 * Registers a phone with the hub by IP and by remote code, then logs in over the LAN, over the
 * cloud and by automatic route choice. It checks that the stored entry tracks the admin flag,
 * product type, hub version, rememberMe and login state. StandInHubBase provides the module,
 * server, hub and helpers. It also covers refused registrations and logins, with the error code
 * each one ends in.
 */
package com.cyrifen.client.comms;

import static org.junit.Assert.*;

import com.cyrifen.client.comms.storage.CredentialStorage;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C4-C7 against the stand-in hub: register, log in by each route, keep the stored hub in step. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest extends StandInHubBase {

    /**
     * Only starts the proxy. Each caller then reads the outcome with next or error.
     */
    private void connect(Object... keysAndValues) {
        create(new ConnectProxy(), keysAndValues).start();
    }

    @Test
    public void registerLocallyThenLogInOverLanKeepingAdminInStep() throws Exception {
        create(new LocalRegisterProxy(), "ip", "127.0.0.2", "user", "ann", "pass", "pw").start();
        assertEquals("{\"message\":\"Phone registered with Hub SD0000A001\"}", next("onSuccess").get("result"));
        // Right after local registration, the entry has admin false and productType 0, until a
        // login and its hub-info refresh update them.
        assertEquals(false, listed(BSID).get("admin"));
        assertEquals(0, listed(BSID).get("productType"));

        // Made admin before logging in: the login stores the flag; the hub-info refresh the product type
        hub.setAdmin("ann", true);
        // A LAN login needs Wi-Fi, or it ends in code 55 as in refusedLogins.
        wifi("\"Home\"");
        connect("bsid", BSID, "userPassword", "pw", "serverType", 1, "rememberMe", true);
        Map ok = next("onSuccess");
        assertEquals(BSID, ok.get("bsid"));
        assertEquals("Hub SD0000A001", ok.get("result"));
        until("hub info refreshed", () -> Integer.valueOf(1).equals(listed(BSID).get("productType")));
        KrollDict listed = listed(BSID);
        assertEquals(1, listed.get("login"));
        assertEquals(true, listed.get("admin"));
        assertEquals(true, listed.get("rememberMe"));
        assertEquals(300, listed.get("hubVersion"));
        // Before a LAN login, the hub is looked for by a UDP discovery packet naming its bsid.
        assertTrue(server.received().contains("udp {\"bsid\":\"" + BSID + "\"}"));

        // Admin taken away while logged in: the hub's credentials update reaches the store and the script
        BlockingQueue<Map> events = new LinkedBlockingQueue<>();
        module.addEventListener("loginState", (object, data) -> events.add(data));
        hub.setAdmin("ann", false);
        // Admin removed on the hub while logged in must reach the stored entry through the hub's
        // credentials update.
        until("admin flag cleared", () -> Boolean.FALSE.equals(listed(BSID).get("admin")));
        assertNotNull(events.poll(5, java.util.concurrent.TimeUnit.SECONDS));

        // The hub ends the session: the next poll's 403 ends it here too
        hub.endSessions();
        // login drops to 0 once the ended session is noticed.
        until("session ended", () -> Integer.valueOf(0).equals(module.getLoginStatus(BSID).get("login")));
    }

    @Test
    public void registerRemotelyThenLogInThroughTheCloud() throws Exception {
        // Registering with rememberMe false leaves that flag false, and the login below keeps it
        // false.
        registerRemotely(false);
        assertEquals(false, listed(BSID).get("rememberMe"));
        assertEquals("ann", listed(BSID).get("userName"));

        connect("bsid", BSID, "userPassword", "pw", "serverType", 2, "rememberMe", false);
        assertEquals(BSID, next("onSuccess").get("bsid"));
        // login 2 after a cloud login, compared with 1 after the LAN login in the test above.
        assertEquals(2, listed(BSID).get("login"));
        assertEquals(false, listed(BSID).get("rememberMe"));
        // the hub-info refresh through the cloud
        until("hub info refreshed", () -> Integer.valueOf(1).equals(listed(BSID).get("productType")));

        // Automatic: no Wi-Fi -> cloud; Wi-Fi and the hub answers discovery -> LAN; none answers -> cloud
        connect("bsid", BSID, "userPassword", "pw", "rememberMe", true);
        next("onSuccess");
        assertEquals(2, listed(BSID).get("login"));
        assertEquals(true, listed(BSID).get("rememberMe"));
        wifi("\"Home\"");
        // With Wi-Fi, and the hub answering discovery, the automatic route is the LAN.
        connect("bsid", BSID, "rememberMe", true); // the stored password is used
        next("onSuccess");
        assertEquals(1, listed(BSID).get("login"));
        // Discovery is sent to port 1, where no hub answers, so the automatic route falls back to
        // the cloud.
        System.setProperty("comms.discoveryPort", "1");
        connect("bsid", BSID);
        next("onSuccess");
        assertEquals(2, listed(BSID).get("login"));
        // A connect without rememberMe stores false.
        assertEquals(false, listed(BSID).get("rememberMe"));
    }

    @Test
    public void restrictedLoginWhileTheHubIsOffline() throws Exception {
        registerRemotely(true);
        hub.setOnline(false);
        // With the hub offline, a restricted login needs only the bsid. The result is a
        // cloud-state entry marked restricted.
        create(new ConnectRestrictedProxy(), "bsid", BSID).start();
        assertEquals(BSID, next("onSuccess").get("bsid"));
        KrollDict listed = listed(BSID);
        assertEquals(true, listed.get("isRestricted"));
        assertEquals(false, listed.get("isBasestationOnline"));
        assertEquals(2, listed.get("login"));

        create(new ConnectRestrictedProxy()).start();
        // Without a bsid, the restricted login ends in code 5.
        assertEquals(5, error());
    }

    @Test
    public void refusedLogins() throws Exception {
        // Wrong password: registering (locally, remotely) and logging in
        create(new LocalRegisterProxy(), "ip", "127.0.0.2", "user", "ann", "pass", "bad").start();
        // A wrong password at local registration gives code 7. At remote registration it gives
        // 602, and with no registration code at all it gives 3.
        assertEquals(7, error());
        create(new RemoteRegisterProxy(), "registrationCode", accessCode, "userPassword", "bad").start();
        assertEquals(602, error());
        create(new RemoteRegisterProxy(), "userPassword", "pw").start();
        assertEquals(3, error());
        registerRemotely(false);
        connect("bsid", BSID, "userPassword", "bad", "serverType", 2);
        assertEquals(601, error());
        // No password given, none stored
        connect("bsid", BSID, "serverType", 2);
        // No password given and none stored gives 622. A bsid with nothing stored ends the same
        // way below.
        assertEquals(622, error());
        // Missing or unknown bsid (nothing stored for it)
        connect("serverType", 2, "userPassword", "pw");
        assertEquals(5, error());
        connect("bsid", "SD0000FFFF", "userPassword", "pw", "serverType", 2);
        assertEquals(622, error());
        // Hub offline: bad gateway
        hub.setOnline(false);
        connect("bsid", BSID, "userPassword", "pw", "serverType", 2);
        Map offline = next("onError");
        assertEquals(9, offline.get("code"));
        assertEquals("Hub SD0000A001 is not currently online or is unreachable.", offline.get("description"));
        // LAN without Wi-Fi
        connect("bsid", BSID, "userPassword", "pw", "serverType", 1);
        assertEquals(55, error());
        // None of the refused logins left a session behind.
        assertEquals(0, module.getLoginStatus(BSID).get("login"));
    }
}
