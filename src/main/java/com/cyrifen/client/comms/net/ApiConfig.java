/*
 * Holds the mutable static settings that networking code reads at call time: the cloud base URL,
 * LAN hub URLs built from an IP, the hotspot URL and the User-Agent that HttpManager sends with
 * every request. The hub port and hotspot URL are looked up from system properties on every call.
 * cloudBaseUrl and userAgent are fixed when the class loads and change only through assignment,
 * setCloudHost or refreshUserAgent.
 */
package com.cyrifen.client.comms.net;

import android.os.Build;

import com.cyrifen.client.comms.CyriFenCommsModule;

/**
 * Where requests go and what they say they come from. Addresses come from Java system properties
 * whose defaults are the values the code names:
 * comms.cloudBaseUrl (default https://v2.hubcloud.example/), comms.hubPort (8990) and
 * comms.hotspotUrl (https://192.168.43.1:8990/).
 */
public class ApiConfig {

    /**
     * Base URL of the cloud, ending with '/'. Read from comms.cloudBaseUrl when this class loads;
     * setCloudHost changes it afterwards.
     */
    public static String cloudBaseUrl = System.getProperty("comms.cloudBaseUrl", "https://v2.hubcloud.example/");

    /**
     * Computed once at class load, so a later change of CyriFenCommsModule.appVersion appears only
     * after refreshUserAgent.
     */
    public static String userAgent = buildUserAgent();

    private ApiConfig() {
    }

    private static String buildUserAgent() {
        return "SddComms/" + CyriFenCommsModule.appVersion + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Base URL of a hub on the LAN: https://ip:port/, the port from comms.hubPort.
     */
    public static String buildBaseUrl(String ip) {
        // Integer.getInteger reads the property on every call and falls back to 8990 when it is
        // unset or not a number.
        return "https://" + ip + ":" + Integer.getInteger("comms.hubPort", 8990) + "/";
    }

    /**
     * Base URL of a hub reached over its own hotspot.
     */
    public static String getHotspotUrl() {
        return System.getProperty("comms.hotspotUrl", "https://192.168.43.1:8990/");
    }

    public static void refreshUserAgent() {
        userAgent = buildUserAgent();
    }

    /**
     * Points the cloud at another host (host[:port]), keeping the scheme of the current URL.
     */
    public static void setCloudHost(String host) {
        // Keeps the text up to and including "://" and replaces everything after it, path
        // included. With host "h:8443", the result is the old scheme, "://", "h:8443" and a
        // closing slash.
        cloudBaseUrl = cloudBaseUrl.substring(0, cloudBaseUrl.indexOf("://") + 3) + host + "/";
    }
}
