/*
 * Empty stand-in for the third-party Titanium module ti.barcode (barcode scanning), which start-up loads by name.
 */
package ti.barcode;

import org.appcelerator.kroll.KrollExternalModule;

public class BarcodeBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
    }
}
