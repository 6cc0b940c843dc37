/*
 * Stand-in for the Titanium SDK's TiApplication: the Android Application of a Titanium app. It
 * is the live app for getInstance() and follows its activities so that the resumed one is
 * getAppCurrentActivity().
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public abstract class TiApplication extends Application {

    private static final String TAG = "TiApplication";
    private static TiApplication instance;
    private static Activity currentActivity;

    protected ITiAppInfo appInfo;

    public static TiApplication getInstance() {
        return instance;
    }

    public static Activity getAppCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public ITiAppInfo getAppInfo() {
        return appInfo;
    }

    /** Logs the app's info once start-up has set it. */
    public void postAppInfo() {
        Log.i(TAG, appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ")");
    }

    public void postOnCreate() {
    }

    /** Called by the root activity as it starts. */
    public void verifyCustomModules(TiRootActivity rootActivity) {
    }
}
