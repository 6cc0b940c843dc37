/*
 * Stand-in for the Titanium SDK's KrollAssetCache: the cache of script assets, of which this
 * project ships none, so it only keeps the context it is started with.
 */
package org.appcelerator.kroll.util;

import android.content.Context;

public final class KrollAssetCache {

    private static Context context;

    private KrollAssetCache() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }
}
