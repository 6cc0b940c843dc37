/*
 * The callback of UdpDiscovery.discover, called once per search on a discovery worker thread with
 * either the hubs found or an error.
 */
package com.cyrifen.client.comms.net;

import java.util.List;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface DiscoveryListener {

    /**
     * @param devices the {@link DiscoveredDevice}s that answered, never empty
     */
    public void onUdpResult(List devices);

    public void onUdpError(ErrorResponse error);
}
