/*
 * Empty stand-in for the third-party Titanium module de.marcelpociot.circularslider (circular slider view): its app-create hook does nothing.
 */
package de.marcelpociot.circularslider;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TiCircularSliderModule extends KrollModule {

    public static void onAppCreate(TiApplication app) {
    }
}
