/*
 * Robolectric test of app start-up. The application from the manifest must be the expected class
 * and must list every custom Titanium module among its module infos, and the activity it launches
 * must be known to TiApplication.
 */
package au.com.obrenex.controlladoor;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appFromManifestRecordsEveryModuleAndLaunchesItsActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ControllADoorBndApplication);
        List<String> ids = new ArrayList<>();
        // The ids are gathered first so that a failing assertion prints the whole list as its
        // message.
        for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
            ids.add(info.getId());
        }
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("ti.flurry", "com.cyrifen.client.comms",
                "com.cyrifen.client.video", "ti.cloudpush", "ti.playservices", "ti.barcode",
                "de.marcelpociot.circularslider")));

        ControllADoorBndActivity activity = Robolectric.buildActivity(ControllADoorBndActivity.class).setup().get();
        // setup drives the activity through its start-up, after which TiApplication must report it
        // as the current activity.
        assertSame(activity, TiApplication.getAppCurrentActivity());
    }
}
