/*
 * Empty stand-in for the third-party Titanium module de.marcelpociot.circularslider (circular slider view), which start-up loads by name.
 */
package de.marcelpociot.circularslider;

import org.appcelerator.kroll.KrollExternalModule;

public class TiCircularSliderBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
    }
}
