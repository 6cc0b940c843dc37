/*
 * discover hands each search to a pooled daemon thread. search sends the query and listens, and
 * addReply filters and records each reply until the window ends. Results are keyed by bsid in
 * insertion order, so the listener sees each hub once, in the order of its first reply. With a
 * bsid, the first matching answer ends the search; without one, each window runs to its end.
 */
package com.cyrifen.client.comms.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.Clock;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;
import com.cyrifen.client.comms.core.NamedThreadFactory;

/**
 * Finds hubs on the LAN. The phone sends one UTF-8 JSON datagram, {"bsid":"..."} or {} for any
 * hub, to comms.discoveryAddress (default 255.255.255.255) port comms.discoveryPort (default
 * 8991). Each hub answers the sender with {"bsid":"<its bsid>","ip":"<its address>"}. Replies are
 * collected for a short window, de-duplicated by bsid; with a bsid only that hub counts.
 */
public class UdpDiscovery {

    /**
     * The listening window after each send. With retries of 2 and no answer, discovery takes about
     * 3 × 1.5 s = 4.5 s before NO_UDP_RESULTS.
     */
    private static final int WINDOW_MS = 1500;
    /**
     * receive truncates a longer datagram to this size; the cut JSON then fails to parse and is
     * dropped.
     */
    private static final int MAX_DATAGRAM = 2048;

    private static final ExecutorService workers = Executors.newCachedThreadPool(new NamedThreadFactory("UdpDiscovery"));

    private UdpDiscovery() {
    }

    /**
     * Runs off the caller's thread; calls may overlap. Answers once: onUdpResult with the hubs
     * found, or onUdpError with NO_UDP_RESULTS when none answered or UNKNOWN when the socket failed.
     * @param bsid the hub to look for, or null for any
     * @param retries how many times the query is sent again while nothing is found
     */
    public static void discover(final String bsid, final DiscoveryListener listener, final int retries) {
        // Each call uses its own socket inside search, so overlapping calls never receive each
        // other's replies.
        workers.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<DiscoveredDevice> found;
                try {
                    found = search(bsid, retries);
                } catch (Exception e) {
                    // A socket or address failure ends the whole search with UNKNOWN, and replies
                    // already collected are not passed on.
                    ErrorAnalytics.reportThrowable(20161, e);
                    listener.onUdpError(new ErrorResponse(ErrorCode.UNKNOWN));
                    return;
                }
                if (found.isEmpty()) {
                    listener.onUdpError(new ErrorResponse(ErrorCode.NO_UDP_RESULTS));
                } else {
                    listener.onUdpResult(found);
                }
            }
        });
    }

    private static ArrayList<DiscoveredDevice> search(String bsid, int retries) throws Exception {
        // Resolved on every call, so a change to the properties takes effect at the next
        // discovery.
        InetAddress address = InetAddress.getByName(System.getProperty("comms.discoveryAddress", "255.255.255.255"));
        int port = Integer.getInteger("comms.discoveryPort", 8991);
        JsonBuilder query = new JsonBuilder();
        if (bsid != null) {
            query.putObject("bsid", bsid);
        }
        // With no bsid the query is the empty object, which any hub answers.
        byte[] queryBytes = query.toString().getBytes(StandardCharsets.UTF_8);

        Map<String, DiscoveredDevice> found = new LinkedHashMap<String, DiscoveredDevice>();
        DatagramSocket socket = new DatagramSocket();
        try {
            // Broadcast must be enabled before sending to a broadcast address such as the default
            // one.
            socket.setBroadcast(true);
            // attempt runs from 0 to retries, so retries of 0 still sends once. A resend happens
            // only while nothing has been found, and a negative value sends nothing and ends with
            // NO_UDP_RESULTS.
            for (int attempt = 0; attempt <= retries && found.isEmpty(); attempt++) {
                socket.send(new DatagramPacket(queryBytes, queryBytes.length, address, port));
                // The deadline is fixed per send. remaining is recomputed after every datagram, so
                // stray non-hub packets cannot stretch the window.
                long deadline = Clock.currentMillis() + WINDOW_MS;
                long remaining = WINDOW_MS;
                // The asked hub is the only one that counts, so its answer ends the window
                while (remaining > 0 && (bsid == null || found.isEmpty())) {
                    // A timeout of 0 would mean waiting forever, but the loop condition keeps
                    // remaining above zero here.
                    socket.setSoTimeout((int) remaining);
                    DatagramPacket reply = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        // A timeout closes this window; the outer loop then decides whether to
                        // resend.
                        break;
                    }
                    addReply(found, bsid, reply);
                    remaining = deadline - Clock.currentMillis();
                }
            }
        } finally {
            socket.close();
        }
        // Copied in first-reply order; the list is empty when nothing matched.
        return new ArrayList<DiscoveredDevice>(found.values());
    }

    private static void addReply(Map<String, DiscoveredDevice> found, String bsid, DatagramPacket reply) {
        try {
            // Only the received length at its offset is decoded, not the whole 2048-byte buffer.
            JSONObject json = new JSONObject(new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8));
            String replyBsid = json.getString("bsid");
            if ((bsid == null || bsid.equals(replyBsid)) && !found.containsKey(replyBsid)) {
                // The hub's own "ip" field wins, and a reply without one is recorded under the
                // datagram's source address. Later replies from an already recorded bsid are
                // ignored.
                found.put(replyBsid, new DiscoveredDevice(replyBsid, json.optString("ip", reply.getAddress().getHostAddress())));
            }
        } catch (Exception e) {
            // Not a hub's answer
        }
    }
}
