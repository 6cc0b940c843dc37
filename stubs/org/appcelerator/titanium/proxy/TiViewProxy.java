/*
 * Stand-in for the Titanium SDK's TiViewProxy: a proxy whose view is created when the script's
 * side adds it to a window (getOrCreateView).
 */
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TiViewProxy extends KrollProxy {

    private TiUIView view;

    public abstract TiUIView createView(Activity activity);

    public TiUIView getOrCreateView() {
        if (view == null) {
            // Uses the resumed activity, even null; the SDK uses the proxy's own.
            view = createView(TiApplication.getAppCurrentActivity());
        }
        return view;
    }
}
