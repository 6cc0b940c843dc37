/*
 * Empty stand-in for the third-party Titanium module ti.flurry (Flurry analytics; it sends nothing), which start-up loads by name.
 */
package ti.flurry;

import org.appcelerator.kroll.KrollExternalModule;

public class FlurryAndroidBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
    }
}
