/*
 * Stand-in for the Titanium SDK's KrollObject: the script-side object behind a proxy.
 */
package org.appcelerator.kroll;

public class KrollObject {

    private final KrollProxy proxy;

    public KrollObject(KrollProxy proxy) {
        this.proxy = proxy;
    }

    public KrollProxy getProxy() {
        return proxy;
    }
}
