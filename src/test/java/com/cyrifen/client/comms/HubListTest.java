/*
 * Takes one script run through discovery, registration, ordering, login, logout, forgetting and
 * removal of two hubs. The module, server, first hub, BSID and the create, next, listed and
 * registerRemotely helpers all come from StandInHubBase. Each step leaves the stored list in the
 * state the next step starts from, so the order of steps is fixed.
 */
package com.cyrifen.client.comms;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C3, C1, C2 against two stand-in hubs: discover, list, order, log in and out, forget, remove. */
@RunWith(RobolectricTestRunner.class)
public class HubListTest extends StandInHubBase {
    private static final String BSID2 = "SD0000B002";

    /**
     * Unboxes the login field. If the status has no login entry, this throws a
     * NullPointerException.
     */
    private int login(String bsid) {
        return (Integer) module.getLoginStatus(bsid).get("login");
    }

    @Test
    public void discoverRegisterListAndRemove() throws Exception {
        standin.hub.Hub hub2 = server.addHub(BSID2, 200, "127.0.0.3");
        hub2.addUser("bob", "pw", true);

        // C3: each online hub answers discovery
        create(new DiscoverBasestationsProxy()).start();
        // The result is a JSON array string with one entry per hub that answered.
        JSONArray found = new JSONArray((String) next("onSuccess").get("result"));
        assertEquals(2, found.length());
        // An offline hub does not answer discovery. It is put back online below, because
        // registration needs it.
        hub.setOnline(false);
        create(new DiscoverBasestationsProxy()).start();
        found = new JSONArray((String) next("onSuccess").get("result"));
        assertEquals(1, found.length());
        assertEquals(BSID2, found.getJSONObject(0).getString("bsid"));
        assertEquals("127.0.0.3", found.getJSONObject(0).getString("ip"));
        hub.setOnline(true);

        // C1: hubs registered through C4 and C5, listed in the order set
        registerRemotely(true);
        create(new LocalRegisterProxy(), "ip", "127.0.0.3", "user", "bob", "pass", "pw").start();
        next("onSuccess");
        // Code 0 means the order was accepted, with the second hub first.
        assertEquals(0, module.setBasestationOrder(new String[] { BSID2, BSID }).get("code"));
        KrollDict creds = module.getCredentials();
        assertEquals(2, creds.get("count"));
        assertArrayEquals(new String[] { BSID2, BSID }, (String[]) creds.get("basestationOrder"));
        // Registered but not yet logged in.
        assertEquals(0, login(BSID));

        BlockingQueue<Map> states = new LinkedBlockingQueue<>();
        module.addEventListener("loginState", (object, data) -> states.add(data));
        for (String bsid : new String[] { BSID, BSID2 }) {
            create(new ConnectProxy(), "bsid", bsid, "userPassword", "pw", "serverType", 2, "rememberMe", true).start();
            next("onSuccess");
        }
        // The first loginState event already lists both stored hubs.
        Map state = states.poll(5, TimeUnit.SECONDS);
        assertEquals(2, state.get("count"));
        assertEquals(1, login(BSID));
        assertEquals(1, login(BSID2));

        // C2: log out of one, forget a password, remove one, log out of all, remove all
        states.clear();
        assertTrue(module.destroyConnect(BSID));
        // A second logout of the same hub returns false, because no session is left.
        assertFalse(module.destroyConnect(BSID));
        assertNotNull(states.poll(5, TimeUnit.SECONDS));
        assertEquals(0, login(BSID));
        assertEquals(1, login(BSID2));
        assertTrue(module.forgetMe(BSID2));
        assertEquals(false, listed(BSID2).get("rememberMe"));
        assertTrue(module.deleteMe(BSID));
        assertEquals(1, module.getCredentials().get("count"));
        assertNull(listed(BSID));
        // With no argument, destroyConnect logs out of every hub.
        assertTrue(module.destroyConnect());
        assertEquals(0, login(BSID2));
        assertTrue(module.deleteAll());
        assertEquals(0, module.getCredentials().get("count"));
    }
}
