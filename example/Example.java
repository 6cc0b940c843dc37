/*
 * Drives the app in one JVM test. The launcher activity is set up first, then the module and proxy
 * calls run one after another, and the test waits for each asynchronous answer and prints it
 * before making the next call. The camera part and the hub part share one reply queue and one
 * callback. Each printed line is therefore the single answer, success or error, that arrived for
 * the step just started.
 */
import com.cyrifen.client.comms.ConnectProxy;
import com.cyrifen.client.comms.CyriFenCommsModule;
import com.cyrifen.client.comms.LocalRegisterProxy;
import com.cyrifen.client.comms.RequestProxy;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.video.CameraProxy;

import au.com.obrenex.controlladoor.ControllADoorBndActivity;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.hub.HubServer;

/**
 * Starts the app under Robolectric (the Application from the manifest, then its launcher
 * activity) and plays a script's part: create the comms module and a camera proxy, call them,
 * print what comes back; register with the stand-in hub, log in and send it one request.
 * Run: mvn -q -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(ControllADoorBndActivity.class).setup();
        CyriFenCommsModule comms = new CyriFenCommsModule();
        System.out.println("getCredentials: " + comms.getCredentials());
        System.out.println("getNetworkState: " + comms.getNetworkState());

        // A camera (the stand-in camera on loopback): log in, print its features, log out.
        System.setProperty("video.camera.ip", "127.0.0.1");
        CameraProxy camera = new CameraProxy();
        KrollDict dict = new KrollDict();
        dict.put("uid", "cam-1");
        dict.put("user", "admin");
        dict.put("password", "standin");
        camera.handleCreationDict(dict);
        // Capacity 2 is enough because each step polls its answer before the next one starts. A
        // third unread answer would make add throw IllegalStateException inside the callback.
        ArrayBlockingQueue<Map> replies = new ArrayBlockingQueue<>(2);
        // The same lambda is both the success and the error callback, so the printed map's own
        // content, not its position, shows which one fired.
        KrollFunction reply = (self, data) -> { replies.add(data); return null; };
        camera.connect(reply, reply);
        // poll returns null after ten seconds without an answer, so a missing reply prints as null
        // instead of failing the test.
        System.out.println("camera connect: " + replies.poll(10, TimeUnit.SECONDS));
        camera.getCameraFeatures(reply, reply);
        System.out.println("camera features: " + replies.poll(10, TimeUnit.SECONDS));
        camera.disconnect(null, null);

        // The stand-in hub and cloud on loopback: register locally, log in through the cloud,
        // send one request (encrypted, hubVersion 300), log out.
        HubServer hubs = new HubServer(0, 0, 0).start();
        hubs.addHub("HUB1", 300, "127.0.0.1").addUser("ann", "secret", true);
        hubs.pointApp(null);
        // Touching the field first runs ApiConfig's static initializer, which reads
        // comms.cloudBaseUrl. This assignment then replaces that value, so the cloud login goes to
        // the loopback server.
        ApiConfig.cloudBaseUrl = hubs.cloudUrl();
        // The same dictionary is handed to all three proxies, so it holds both callbacks together
        // with the register, login and request keys.
        KrollDict options = new KrollDict();
        options.put("onSuccess", reply);
        options.put("onError", reply);
        options.put("ip", "127.0.0.1");
        options.put("user", "ann");
        options.put("pass", "secret");
        options.put("bsid", "HUB1");
        options.put("userPassword", "secret");
        options.put("serverType", 2);
        options.put("path", "app/res/door");
        options.put("data", "{\"open\":1}");
        LocalRegisterProxy register = new LocalRegisterProxy();
        register.handleCreationDict(options);
        register.start();
        System.out.println("hub register: " + replies.poll(10, TimeUnit.SECONDS));
        ConnectProxy connect = new ConnectProxy();
        connect.handleCreationDict(options);
        connect.start();
        System.out.println("hub login: " + replies.poll(10, TimeUnit.SECONDS));
        RequestProxy request = new RequestProxy();
        request.handleCreationDict(options);
        request.start();
        System.out.println("hub request: " + replies.poll(10, TimeUnit.SECONDS));
        comms.destroyConnect();
        hubs.stop();
    }
}
