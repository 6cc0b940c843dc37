/*
 * A Titanium video module whose only work is the static start-up hook, which hands SDK set-up to
 * SdkHelper.initSdk. Instances add nothing to KrollModule.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * Main video module for Titanium. Start-up calls onAppCreate by reflection, which readies the
 * camera SDK before any camera proxy logs in.
 */
public class SddVideoModule extends KrollModule {

    public SddVideoModule() {
        super();
    }

    public static void onAppCreate(final TiApplication tiapp) {
        SdkHelper.initSdk();
    }
}
