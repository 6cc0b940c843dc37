/*
 * Stand-in for the Titanium SDK's V8Runtime. It records the external modules and CommonJS
 * providers that start-up registers; it loads no native library and calls no bootstrap(), since
 * no JavaScript runs here.
 */
package org.appcelerator.kroll.runtime.v8;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.KrollSourceCodeProvider;

public final class V8Runtime extends KrollRuntime {

    private static final Map<String, Class<? extends KrollSourceCodeProvider>> commonJsModules = new HashMap<>();
    private final Map<String, Class<? extends KrollExternalModule>> externalModules = new HashMap<>();

    public void addExternalModule(String libName, Class<? extends KrollExternalModule> moduleClass) {
        externalModules.put(libName, moduleClass);
    }

    public static void addExternalCommonJsModule(String id, Class<? extends KrollSourceCodeProvider> jsSource) {
        commonJsModules.put(id, jsSource);
    }

    public Map<String, Class<? extends KrollExternalModule>> getExternalModules() {
        return externalModules;
    }
}
