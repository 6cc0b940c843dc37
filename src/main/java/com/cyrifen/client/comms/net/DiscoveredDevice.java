/*
 * An immutable value that UdpDiscovery builds for each distinct hub reply and hands to the
 * DiscoveryListener.
 */
package com.cyrifen.client.comms.net;

import com.cyrifen.client.comms.core.JsonBuilder;

/**
 * A hub that answered UDP discovery: its bsid and the address to reach it at.
 */
public class DiscoveredDevice {

    private final String bsid;
    private final String ip;

    public DiscoveredDevice(String bsid, String ip) {
        this.bsid = bsid;
        this.ip = ip;
    }

    public String getBsid() {
        return bsid;
    }

    public String getIp() {
        return ip;
    }

    public JsonBuilder toJson() {
        // Builds a new JsonBuilder holding just bsid and ip on every call, so a caller that adds
        // to it does not affect the device or later calls.
        JsonBuilder json = new JsonBuilder();
        json.putObject("bsid", bsid);
        json.putObject("ip", ip);
        return json;
    }
}
