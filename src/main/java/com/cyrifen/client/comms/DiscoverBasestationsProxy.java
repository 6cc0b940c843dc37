/*
 * Searches the network over UDP for base stations: start launches UdpDiscovery with this proxy as
 * listener, and the list or error comes back through onUdpResult or onUdpError as a success or
 * error event.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.DiscoveredDevice;
import com.cyrifen.client.comms.net.DiscoveryListener;
import com.cyrifen.client.comms.net.UdpDiscovery;

import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;

/**
 *
 * Discovers Home Base station in the network
 * <p> Search for basestation in the network.
 */
public class DiscoverBasestationsProxy extends MyExtension implements DiscoveryListener {

    private static final String logTag = "DiscoverBasestationsProxy";

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
    }

    @Override
    public void onUdpError(ErrorResponse error) {
        dispatchError(error);
    }

    @Override
    public void onUdpResult(List basestations) {
        DiscoveredDevice basestation;
        JSONArray results = new JSONArray();
        
        // Each element is cast to DiscoveredDevice, so a list holding another type throws here; an
        // empty list yields the result string "[]".
        for (Object obj : basestations) {
            basestation = (DiscoveredDevice) obj;
            results.put(basestation.toJson());
        }
        dispatchSuccess(results.toString());
    }

    public void start() {
        UdpDiscovery.discover(null, this, 0);
    }
}
