/*
 * Stand-in for the Titanium SDK's KrollRuntime: the script runtime that start-up initialises.
 * No JavaScript runs here; it only holds the runtime it is given.
 */
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime {

    private static KrollRuntime instance;

    public static void init(Context context, KrollRuntime runtime) {
        // Only stores the runtime; the SDK's init also starts it.
        instance = runtime;
    }

    public static KrollRuntime getInstance() {
        return instance;
    }
}
