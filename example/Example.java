import com.cyrifen.client.comms.CyriFenCommsModule;

import au.com.obrenex.controlladoor.ControllADoorBndActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (the Application from the manifest, then its launcher
 * activity) and plays a script's part: create the comms module, call it, print what comes back.
 * Run: mvn -q -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Robolectric.buildActivity(ControllADoorBndActivity.class).setup();
        CyriFenCommsModule comms = new CyriFenCommsModule();
        System.out.println("getCredentials: " + comms.getCredentials());
        System.out.println("getNetworkState: " + comms.getNetworkState());
    }
}
