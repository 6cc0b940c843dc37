/*
 * Hands the framework's module bootstrap step to a native method.
 */
package com.cyrifen.client.comms;

import org.appcelerator.kroll.KrollExternalModule;

public class CyriFenCommsBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
