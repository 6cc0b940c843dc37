/*
 * Stand-in for the Titanium SDK's TiUIView: holds the native Android view of a view proxy.
 */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.titanium.proxy.TiViewProxy;

public abstract class TiUIView {

    private final TiViewProxy proxy;
    private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
    private View nativeView;

    public TiUIView(TiViewProxy proxy) {
        this.proxy = proxy;
    }

    public TiViewProxy getProxy() {
        return proxy;
    }

    public View getNativeView() {
        return nativeView;
    }

    public void setNativeView(View view) {
        nativeView = view;
        view.setLayoutParams(layoutParams);
    }

    public TiCompositeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
