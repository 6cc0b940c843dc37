/*
 * Empty stand-in for the third-party Titanium module ti.flurry (Flurry analytics; it sends nothing): its app-create hook does nothing.
 */
package ti.flurry;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class FlurryAndroidModule extends KrollModule {

    public static void onAppCreate(TiApplication app) {
    }
}
