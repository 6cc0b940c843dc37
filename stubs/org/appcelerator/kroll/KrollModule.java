/*
 * Stand-in for the Titanium SDK's KrollModule: a proxy for a native module, told of the app's
 * activity lifecycle, with the registry of custom module infos that start-up fills.
 */
package org.appcelerator.kroll;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.titanium.TiApplication;

public class KrollModule extends KrollProxy {

    private static final List<KrollModuleInfo> customModuleInfoList = new ArrayList<>();

    public KrollModule() {
        super();
        TiApplication app = TiApplication.getInstance();
        if (app != null) {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { onStart(activity); }
                @Override public void onActivityResumed(Activity activity) { onResume(activity); }
                @Override public void onActivityPaused(Activity activity) { onPause(activity); }
                @Override public void onActivityStopped(Activity activity) { onStop(activity); }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { onDestroy(activity); }
            });
        }
    }

    public static void addCustomModuleInfo(KrollModuleInfo info) {
        synchronized (customModuleInfoList) {
            customModuleInfoList.add(info);
        }
    }

    /**
     * Gives a copy taken under the lock, so later additions never show in it; Titanium's
     * KrollModule hands back its live list.
     */
    public static List<KrollModuleInfo> getCustomModuleInfoList() {
        synchronized (customModuleInfoList) {
            return new ArrayList<>(customModuleInfoList);
        }
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
