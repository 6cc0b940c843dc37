/*
 * Empty stand-in for the third-party Titanium module ti.playservices (Google Play services): its
 * CommonJS source provider, with no script source.
 */
package ti.playservices;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {

    @Override
    public String getSourceCode() {
        return getSourceCode("ti.playservices");
    }

    @Override
    public String getSourceCode(String path) {
        return "";
    }
}
