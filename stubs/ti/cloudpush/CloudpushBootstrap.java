/*
 * Empty stand-in for the third-party Titanium module ti.cloudpush (push notifications; it receives nothing), which start-up loads by name.
 */
package ti.cloudpush;

import org.appcelerator.kroll.KrollExternalModule;

public class CloudpushBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
    }
}
