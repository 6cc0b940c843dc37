package com.cyrifen.client.comms;

import static org.junit.Assert.*;

import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C8, C9: log in over the hub's hotspot, check for an admin, create the first admin. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest extends StandInHubBase {

    @Test
    public void hotspotLoginThenFirstAdmin() throws Exception {
        wifi("\"" + BSID + "\"");
        ConnectHotspotProxy hotspot = create(new ConnectHotspotProxy());
        while (true) {
            Map m = results.poll(1, java.util.concurrent.TimeUnit.SECONDS);
            if (m == null) break;
            System.out.println("PRE " + m);
        }
        hotspot.start();
        for (int i = 0; i < 5; i++) {
            Map m = results.poll(5, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("HS " + m);
            if (m == null || "onSuccess".equals(m.get("callback")) || "onError".equals(m.get("callback"))) break;
        }
        System.out.println("CREDS " + module.getCredentials().get("hotspotSession") + " " + server.received());

        create(new RegisterAdminProxy(), "bsid", BSID, "name", "boss", "password", "pw2", "rememberMe", true).start();
        for (int i = 0; i < 5; i++) {
            Map m = results.poll(5, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("RA " + m);
            if (m == null || "onSuccess".equals(m.get("callback")) || "onError".equals(m.get("callback"))) break;
        }
        System.out.println("CREDS " + module.getCredentials().get("count") + " " + listed(0) + " " + server.received());
        create(new RegisterAdminProxy(), "bsid", BSID, "name", "boss2", "password", "pw2", "rememberMe", true).start();
        System.out.println("RA2 " + next("onError"));
        create(new RegisterAdminProxy(), "name", "boss2", "password", "pw2", "rememberMe", true).start();
        System.out.println("RA3 " + next("onError"));
    }
}
