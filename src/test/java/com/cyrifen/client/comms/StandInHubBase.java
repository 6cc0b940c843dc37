package com.cyrifen.client.comms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyrifen.client.comms.net.ApiConfig;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.hub.Hub;
import standin.hub.HubServer;

/**
 * Jobs against the stand-in hub and cloud on loopback: one hub (v300, 127.0.0.2) with user ann,
 * the app pointed at it, a fresh module; sessions and stored hubs ended afterwards.
 */
public abstract class StandInHubBase {
    /**
     * Used both to add the hub and to check the bsid that remote registration returns.
     */
    static final String BSID = "SD0000A001";

    /**
     * Unlike ScriptSide, nothing here runs the main looper while waiting on this queue.
     */
    final BlockingQueue<Map> results = new LinkedBlockingQueue<>();
    CyriFenCommsModule module;
    HubServer server;
    Hub hub;
    String accessCode;
    private String cloud;

    @Before
    public void startHub() throws Exception {
        module = new CyriFenCommsModule();
        server = new HubServer(0, 0, 0).start();
        hub = server.addHub(BSID, 300, "127.0.0.2");
        // The returned access code is what registerRemotely sends as the registration code.
        accessCode = hub.addUser("ann", "pw", false);
        server.pointApp(hub);
        // The static URL is saved before it is overwritten so stopHub can restore it. Otherwise
        // the server's URL would stay in place for later tests.
        cloud = ApiConfig.cloudBaseUrl;
        ApiConfig.cloudBaseUrl = server.cloudUrl();
    }

    @After
    public void stopHub() {
        // Connections are ended before the stored hubs are deleted, and the server is stopped only
        // after the module is done with it.
        module.destroyConnect();
        module.deleteAll();
        module.unitTest(2);
        server.stop();
        ApiConfig.cloudBaseUrl = cloud;
        // Cleared so that no comms.* property set during a test carries into the next one.
        for (String p : new String[] { "cloudBaseUrl", "hubPort", "discoveryAddress", "discoveryPort", "hotspotUrl" }) {
            System.clearProperty("comms." + p);
        }
    }

    /** Joins the phone to a Wi-Fi network through Robolectric's shadows. */
    static void wifi(String ssid) {
        // Unlike ScriptSide.wifi, this only sets the connection info. It sends no broadcast and
        // leaves the active network info alone, so only code that reads WifiManager sees the
        // change.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setLinkSpeed(54);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The script's part: a proxy given its creation dict with the three callbacks. */
    <T extends KrollProxy> T create(T proxy, Object... keysAndValues) {
        KrollDict dict = new KrollDict();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        for (String callback : new String[] { "onSuccess", "onError", "onProgress" }) {
            // Each lambda captures its own loop's callback name, so the three callbacks tag their
            // results differently.
            dict.put(callback, (org.appcelerator.kroll.KrollFunction) (object, data) -> {
                data.put("callback", callback);
                results.add(data);
                return null;
            });
        }
        proxy.handleCreationDict(dict);
        return proxy;
    }

    Map next(String callback) throws InterruptedException {
        // Waits up to 15 s without idling the main looper, so only callbacks delivered off that
        // looper can arrive.
        Map result = results.poll(15, TimeUnit.SECONDS);
        assertNotNull("no " + callback, result);
        assertEquals(String.valueOf(result), callback, result.get("callback"));
        return result;
    }

    /** The error code the next callback carries. */
    Object error() throws InterruptedException {
        // Fails unless the next result is onError, and returns its code field whatever its type.
        return next("onError").get("code");
    }

    /** Waits up to 10 s for a condition a poll brings about. */
    static void until(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 sleeps of 100 ms, about 10 s. The condition is checked before each sleep and
        // once more by the assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The hub as getCredentials lists it, or null. */
    KrollDict listed(String bsid) {
        // Assumes "list" holds a KrollDict array. Calling equals on the non-null bsid copes with
        // entries that have no bsid.
        for (KrollDict hub : (KrollDict[]) module.getCredentials().get("list")) {
            if (bsid.equals(hub.get("bsid"))) {
                return hub;
            }
        }
        return null;
    }

    /** Registers ann's phone through the cloud with the access code (C5). */
    void registerRemotely(boolean rememberMe) throws InterruptedException {
        create(new RemoteRegisterProxy(), "registrationCode", accessCode, "userPassword", "pw",
                "rememberMe", rememberMe).start();
        // The registration must succeed and report this base's hub.
        assertEquals(BSID, next("onSuccess").get("bsid"));
    }
}
