package com.cyrifen.client.comms.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyrifen.client.comms.CyriFenCommsModule;
import com.cyrifen.client.comms.connection.SessionRegistry;

import java.util.Timer;
import java.util.TimerTask;

import org.appcelerator.titanium.TiApplication;

/*
 * Singleton BackgroundListener
 * ======================
 * 
 * Processes lifecycle callbacks to determine if the app is in the background
 * (not visible on screen) or not.
 * 
 */

public class BackgroundListener implements Application.ActivityLifecycleCallbacks {
	
	private static final String TAG = "BackgroundListener-comms";

	//Timeout for when we check whether this program is in the background
	private static final long VISIBILITY_DELAY_MS = 2000;
	
	//For calculating offsets during init process
	private final long startTime;
	
	/**
	 * Counters are static, so they keep their values across cleanup and a later init. The
	 * visible count is resumed minus paused plus initOffset.
	 */
	private static int createdCount = 0;
	private static int startedCount = 0;
	private static int resumedCount = 0;
	/**
	 * Starts at 1 so that an activity already resumed before the callbacks were registered counts
	 * as visible. adjustInitOffset corrects this during the first VISIBILITY_DELAY_MS.
	 */
	private static int initOffset = 1;
	private static int pausedCount = 0;
	private static int stoppedCount = 0;
	private static int destroyedCount = 0;
	
	/**
	 * One timer thread. Background checks run there, not on the thread that delivers lifecycle
	 * callbacks.
	 */
	static Timer visibilityTimer = new Timer("VisibilityTimer");
	static TimerTask visibilityTask;
	
	//Singleton class
	private static BackgroundListener instance;
	private static Context appContext;
	
	private BackgroundListener()
	{
		startTime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Does nothing if already initialised. Registers only when the context is an Application.
	 * Otherwise, or on any exception, instance stays null.
	 */
	public static synchronized void init()
	{
		if(instance == null)
		{
			try
			{
				appContext = TiApplication.getInstance().getApplicationContext();
				if(appContext instanceof Application)
				{
					instance = new BackgroundListener();
					((Application) appContext).registerActivityLifecycleCallbacks(instance);
					Logger.debug(TAG, "BackgroundListener init() success");
				}
				else
					Logger.debug(TAG, "Context not instanceof Application");
			} catch (Exception e) {
				Logger.debug(TAG, "Failure when initialising background listener. " + e.toString());
				instance = null;
			}
		}
	}
	
	private synchronized void handleLifecycleEvent(Activity activity, String eventName)
	{
		Logger.debug(TAG + "-lifecycle", eventName + ": "+ activity.getClass().getCanonicalName());
		adjustInitOffset();
		logCounters();
		
		// Any visible activity switches to foreground at once and drops a pending background
		// check. A pause followed by a resume within the delay therefore never reaches background.
		if(visibilityState != VisibilityState.FOREGROUND && this.getVisibleCount() > 0 )
		{
			enterForeground();
			
			if(visibilityTask != null)
			{
				visibilityTask.cancel();
				visibilityTask = null;
			}
		}
		else if(visibilityState != VisibilityState.BACKGROUND && this.getVisibleCount() <= 0)
		{
			// Only one check is pending at a time. Each new event with nothing visible restarts
			// the wait.
			if(visibilityTask != null)
			{
				visibilityTask.cancel();
				visibilityTask = null;
			}

			//Re-check visibility after VISIBILITY_DELAY_MS before switching to background
			visibilityTask = new VisibilityCheckTask(this);				
			// Example: the last activity pauses at time t. If nothing resumes by t+2000 ms, the
			// task finds a count of 0 and enters background.
			visibilityTimer.schedule(visibilityTask, VISIBILITY_DELAY_MS);
		}		
	}
	
	/**
	 * instance is cleared even if unregistering throws. Counters and visibilityState are not
	 * reset.
	 */
	public static synchronized void cleanup()
	{
		if (instance != null)
		{
			try
			{
				((Application)appContext).unregisterActivityLifecycleCallbacks(instance);
				Logger.debug(TAG, "BackgroundListener cleanup() success");
			} catch (Exception e) {
				Logger.debug(TAG, "BackgroundListener cleanup() failure" + e.toString());
			} finally{
				instance = null;
			}
		}
	}
	
	/**
	 * Null before init, after cleanup, or when init failed.
	 */
	public static BackgroundListener getInstance(){
		return instance;
	}
	
	////////////////////////////////
	// SERVICE PROPERTIES
	////////////////////////////////
	
	private int getAliveCount(){
		return createdCount - destroyedCount + initOffset;
	}
	private int getRunningCount(){
		return startedCount - stoppedCount + initOffset;
	}
	final int getVisibleCount(){
		return resumedCount - pausedCount + initOffset;
	}	
	
	/*
	 * Init sequence offset adjustment.
	 * Only applies within VISIBILITY_DELAY_MS of the listener being created.
	 */
	private void adjustInitOffset()
	{
		// Each event moves the offset by at most 1, toward a visible count of 0 or 1. Example:
		// with offset 1, the first resume gives a count of 2, so the offset drops to 0 and the
		// count reads 1.
		if(SystemClock.elapsedRealtime() - startTime < VISIBILITY_DELAY_MS)
		{
			if (getVisibleCount() > 1)
			{
				initOffset--;
				Logger.debug(TAG, "Initialisation Offset decremented");
			}
			else if(getVisibleCount() < 0)
			{
				initOffset++;
				Logger.debug(TAG, "Initialisation Offset incremented");
			}			
		}
	}
	
	private void logCounters()
	{
		Logger.debug(TAG +"-1",
			String.format("Create/Start/Resume/Pause/Stop/Destroy=%d/%d/%d/%d/%d/%d",
				createdCount, startedCount, resumedCount, pausedCount, stoppedCount, destroyedCount)
		);
		Logger.debug(TAG +"-2",
			String.format("alive: %d, running: %d, visible: %d",
				getAliveCount(), getRunningCount(), getVisibleCount())
		);		
	}
	
	////////////////////////////////
	// VISIBILITY STATE PROPERTIES
	////////////////////////////////
	
	private static VisibilityState visibilityState = VisibilityState.UNKNOWN;
	/**
	 * Acts only on a change of state: it resumes polling and fires a credentials event.
	 */
	private void enterForeground()
	{
		if(visibilityState != VisibilityState.FOREGROUND)
		{
			visibilityState = VisibilityState.FOREGROUND;
			logVisibilityState();
			
			SessionRegistry.setAllPollingPaused(false);
			CyriFenCommsModule.instance.fireCredentialsEvent();
		}
	}
	/**
	 * Called from the timer thread by VisibilityCheckTask. Pauses polling and fires a
	 * credentials event, only on a change of state.
	 */
	final void enterBackground()
	{
		if(visibilityState != VisibilityState.BACKGROUND)
		{
			visibilityState = VisibilityState.BACKGROUND;			
			logVisibilityState();
			
			SessionRegistry.setAllPollingPaused(true);
			CyriFenCommsModule.instance.fireCredentialsEvent();
		}		
	}
	private void logVisibilityState(){
		Logger.debug(TAG +"-3", "Visibility state: " + visibilityState.name());
	}
	
	/**
	 * False while the state is still UNKNOWN.
	 */
	public boolean isInBackground(){
		return visibilityState == VisibilityState.BACKGROUND;
	}

	////////////////////////////////
	// EVENT HANDLERS
	////////////////////////////////
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		createdCount++;		
		handleLifecycleEvent(activity, "activityCreated");
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		destroyedCount++;
		handleLifecycleEvent(activity, "activityDestroyed");
	}

	@Override
	public void onActivityPaused(Activity activity) {
		pausedCount++;		
		handleLifecycleEvent(activity, "activityPaused");
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
		handleLifecycleEvent(activity, "activityResumed");
	}

	/**
	 * Saving state changes no counter, so no event is handled.
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outBundle) { }

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;

		handleLifecycleEvent(activity, "activityStarted");
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stoppedCount++;

		handleLifecycleEvent(activity, "activityStopped");
	}
}
