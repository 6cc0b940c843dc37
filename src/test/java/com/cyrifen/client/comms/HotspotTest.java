package com.cyrifen.client.comms;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C8, C9: log in over the hub's hotspot with the admin check, then create the first admin. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest extends StandInHubBase {

    private void progress(int state, Object result) throws InterruptedException {
        // Takes the next onProgress event and checks its state and its result together.
        Map m = next("onProgress");
        assertEquals(state, m.get("state"));
        assertEquals(result, m.get("result"));
    }

    @Test
    public void hotspotLoginThenFirstAdmin() throws Exception {
        // Not on the hub's network yet: an error, and the state says so
        ConnectHotspotProxy offNet = create(new ConnectHotspotProxy());
        progress(1, "Not connected");
        offNet.start();
        // Without the hub's network, start fails with error 55.
        assertEquals(55, error());

        wifi("\"" + BSID + "\"");
        ConnectHotspotProxy hotspot = create(new ConnectHotspotProxy());
        // Once on the hub's network, the proxy reports state 2 with the bsid as soon as it is
        // created.
        progress(2, BSID);
        hotspot.start();
        progress(3, "Hub SD0000A001");
        // state 4 (the hub's "in progress") may come, unless the poll brings the result first
        Map ok = results.poll(15, TimeUnit.SECONDS);
        // The optional state 4 is consumed here, so the check below sees onSuccess either way.
        if ("onProgress".equals(ok.get("callback"))) {
            assertEquals(4, ok.get("state"));
            ok = next("onSuccess");
        }
        assertEquals("onSuccess", ok.get("callback"));
        assertEquals(BSID, ok.get("bsid"));
        assertEquals("{\"hasAdmin\":false,\"name\":\"Hub SD0000A001\"}", ok.get("result"));
        KrollDict session = (KrollDict) module.getCredentials().get("hotspotSession");
        assertEquals(BSID, session.get("bsid"));
        // The session for the bsid now holds login 3.
        assertEquals(3, session.get("login"));

        // The first admin over that session: stored with its password
        create(new RegisterAdminProxy(), "bsid", BSID, "name", "boss", "password", "pw2", "rememberMe", true).start();
        assertEquals("{\"message\":\"Phone registered with Hub SD0000A001\"}", next("onSuccess").get("result"));
        KrollDict listed = listed(BSID);
        assertEquals("boss", listed.get("userName"));
        assertEquals(true, listed.get("admin"));
        // With rememberMe set, the new admin is listed with its name and the admin flag.
        assertEquals(true, listed.get("rememberMe"));

        // A second admin is refused by the hub; no name; no hotspot session for the bsid
        create(new RegisterAdminProxy(), "bsid", BSID, "name", "eve", "password", "pw3").start();
        // The hub refuses a second admin with 15, and a request with no name gives 5.
        assertEquals(15, error());
        create(new RegisterAdminProxy(), "bsid", BSID, "password", "pw3").start();
        assertEquals(5, error());
        module.destroyConnect(BSID);
        create(new RegisterAdminProxy(), "bsid", BSID, "name", "eve", "password", "pw3").start();
        // After destroyConnect no hotspot session exists for the bsid, and registering gives 1.
        assertEquals(1, error());
    }
}
