import com.cyrifen.client.comms.CyriFenCommsModule;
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

/**
 * Starts the app under Robolectric (the Application from the manifest, then its launcher
 * activity) and plays a script's part: create the comms module and a camera proxy, call them,
 * print what comes back.
 * Run: mvn -q -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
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
        ArrayBlockingQueue<Map> replies = new ArrayBlockingQueue<>(2);
        KrollFunction reply = (self, data) -> { replies.add(data); return null; };
        camera.connect(reply, reply);
        System.out.println("camera connect: " + replies.poll(10, TimeUnit.SECONDS));
        camera.getCameraFeatures(reply, reply);
        System.out.println("camera features: " + replies.poll(10, TimeUnit.SECONDS));
        camera.disconnect(null, null);
    }
}
