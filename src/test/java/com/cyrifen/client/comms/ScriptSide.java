/*
 * Collects what proxies and module events report into one queue and lets tests read it in arrival
 * order while the Android main looper keeps running, so broadcasts and looper-posted work are
 * delivered during every wait. create fills a proxy's creation dict from key/value pairs and adds
 * three recording callbacks built by record. next and idleUntil wait on the queue or on a
 * condition. wifi rewrites the shadowed Wi-Fi and connectivity state and then broadcasts a state
 * change, so receivers read the new state.
 */
package com.cyrifen.client.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The script's part for the Wi-Fi, network, background and analytics tests: creates proxies with
 * onSuccess / onError / onProgress, collects what they and module events report, and waits while
 * running the main looper (where broadcasts and scan results arrive). Also plays the phone's
 * Wi-Fi through Robolectric's shadows, broadcasting each change as the system does.
 */
final class ScriptSide {

    /**
     * Every function made by record feeds this one queue, so callbacks from several proxies and
     * module events come out in a single order.
     */
    final BlockingQueue<Map> results = new LinkedBlockingQueue<>();

    KrollFunction record(String callback) {
        // The returned function tags the data map it is handed with the callback name, changing
        // that map in place, so next can tell which callback fired.
        return (object, data) -> {
            data.put("callback", callback);
            results.add(data);
            return null;
        };
    }

    <T extends KrollProxy> T create(T proxy, Object... keysAndValues) {
        KrollDict dict = new KrollDict();
        // Arguments are read in pairs, key then value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The callbacks are put after the caller's pairs, so they replace any onSuccess, onError
        // or onProgress the caller passed.
        dict.put("onSuccess", record("onSuccess"));
        dict.put("onError", record("onError"));
        dict.put("onProgress", record("onProgress"));
        proxy.handleCreationDict(dict);
        return proxy;
    }

    /** The next result, which must come within 20 s from the named callback or event (null: any). */
    Map next(String callback) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        Map result = null;
        while (result == null && System.currentTimeMillis() < deadline) {
            // The looper is idled before each poll so broadcasts and posted callbacks run. Polling
            // 50 ms at a time keeps it turning, for at most about 400 rounds in 20 s.
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no " + callback, result);
        if (callback != null) {
            // The message is the whole result map, so a failure shows what actually arrived.
            assertEquals(String.valueOf(result), callback, result.get("callback"));
        }
        return result;
    }

    static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The condition is checked first, so one that already holds returns without idling or
        // sleeping. The final assert evaluates it again after the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone's Wi-Fi: enabled or not, and joined to ssid (null: joined to none). */
    static void wifi(boolean enabled, String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = wifiManager();
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The phone counts as joined only when Wi-Fi is enabled and an ssid is given, so
        // wifi(true, null) leaves Wi-Fi on but not joined.
        boolean joined = enabled && ssid != null;
        if (joined) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(info).setLinkSpeed(72);
        }
        shadowOf(info).setSupplicantState(joined ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        // When the phone is not joined, the active network is null, so connectivity reports no
        // active network at all.
        NetworkInfo network = joined ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The broadcast is sent only after both shadows are updated, so receivers read the new
        // state. Idling then delivers it before this method returns.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
