/*
 * Empty stand-in for the third-party Titanium module ti.playservices (Google Play services), which start-up loads by name.
 */
package ti.playservices;

import org.appcelerator.kroll.KrollExternalModule;

public class PlayServicesBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
    }
}
