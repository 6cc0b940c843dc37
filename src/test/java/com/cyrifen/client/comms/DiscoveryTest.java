/*
 * Stands in for the hubs with a loopback datagram socket and points discovery at it through system
 * properties. It then checks the listed result and the error when nobody answers.
 */
package com.cyrifen.client.comms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C3: hubs answering the discovery datagram are listed once each; none answering is an error. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private Map discover(BlockingQueue<Map> results) throws InterruptedException {
        // One function serves both callbacks, so the queue receives whichever one fires. poll
        // returns null after ten seconds.
        KrollFunction record = (object, data) -> results.add(data);
        KrollDict dict = new KrollDict();
        dict.put("onSuccess", record);
        dict.put("onError", record);
        DiscoverBasestationsProxy proxy = new DiscoverBasestationsProxy();
        proxy.handleCreationDict(dict);
        proxy.start();
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void eachAnsweringHubIsListedOnce() throws Exception {
        new CyriFenCommsModule();
        BlockingQueue<Map> results = new LinkedBlockingQueue<>();
        StringBuilder query = new StringBuilder();
        // Port 0 lets the system pick a free loopback port, which is then passed to discovery.
        try (DatagramSocket hubs = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("comms.discoveryAddress", "127.0.0.1");
            System.setProperty("comms.discoveryPort", String.valueOf(hubs.getLocalPort()));
            new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    hubs.receive(packet);
                    query.append(new String(packet.getData(), 0, packet.getLength(), UTF_8));
                    for (String bsid : new String[] { "HUB1", "HUB2", "HUB1" }) {
                        byte[] reply = ("{\"bsid\":\"" + bsid + "\",\"ip\":\"127.0.0.1\"}").getBytes(UTF_8);
                        hubs.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            }).start();

            JSONArray found = new JSONArray((String) discover(results).get("result"));
            // The discovery datagram carries "{}" as its text.
            assertEquals("{}", query.toString());
            // The repeated HUB1 is listed only once, which leaves two entries with HUB1 first.
            assertEquals(2, found.length());
            assertEquals("HUB1", found.getJSONObject(0).getString("bsid"));
            assertEquals("127.0.0.1", found.getJSONObject(1).getString("ip"));

            // Nobody answers now
            assertEquals(650, discover(results).get("code"));
        } finally {
            // Clearing the properties keeps them from reaching later tests.
            System.clearProperty("comms.discoveryAddress");
            System.clearProperty("comms.discoveryPort");
        }
    }
}
