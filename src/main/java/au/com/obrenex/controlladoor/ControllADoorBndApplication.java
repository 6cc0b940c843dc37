/*
 * Starts up the Titanium application. It installs app metadata and asset decryption and runs the
 * base startup. It then registers seven native module bootstraps and one CommonJS source provider
 * on a single V8 runtime, and starts the Kroll runtime with that runtime. Afterwards it calls the
 * static onAppCreate hook of four modules by reflection and records descriptive info for seven
 * modules in KrollModule. Any lookup or invocation failure is logged and rethrown unchecked, which
 * aborts application creation.
 */
package au.com.obrenex.controlladoor;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetCache;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class ControllADoorBndApplication extends TiApplication
{
	private static final String TAG = "ControllADoorBndApplication";

    @Override
	public void onCreate() {
		// Assigned before super.onCreate() so the inherited appInfo field is already set when the
		// base class's startup runs.
		appInfo = new ControllADoorBndAppInfo(this);
		// The asset decryptor and cache are installed before the base startup, so any asset read
		// from then on goes through AssetCryptImpl and the cache.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		KrollAssetCache.init(this);

		super.onCreate();
		
		postAppInfo();
		// One runtime instance collects every external module registration below. It is handed to
		// KrollRuntime.init only after the last registration.
		V8Runtime v8Runtime = new V8Runtime();
		
		// Each bootstrap class is looked up by name. If the class is missing or registration
		// fails, the error is logged and rethrown. A RuntimeException passes through as is, while
		// checked errors such as ClassNotFoundException are wrapped in a RuntimeException, so
		// startup stops instead of continuing without the module.
		try {
			Class<?> clazz = Class.forName("ti.flurry.FlurryAndroidBootstrap");
			v8Runtime.addExternalModule("ti.flurry", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: ti.flurry.FlurryAndroidBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("com.cyrifen.client.comms.CyriFenCommsBootstrap");
			v8Runtime.addExternalModule("com.cyrifen.client.comms", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: com.cyrifen.client.comms.CyriFenCommsBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("com.cyrifen.client.video.SddVideoBootstrap");
			v8Runtime.addExternalModule("com.cyrifen.client.video", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: com.cyrifen.client.video.SddVideoBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("ti.cloudpush.CloudpushBootstrap");
			v8Runtime.addExternalModule("ti.cloudpush", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: ti.cloudpush.CloudpushBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("ti.playservices.PlayServicesBootstrap");
			v8Runtime.addExternalModule("ti.playservices", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: ti.playservices.PlayServicesBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("ti.playservices.CommonJsSourceProvider");
			// Unlike the other registrations, this call is static. It registers a CommonJS source
			// provider under the same module id that the playservices bootstrap used just above.
			V8Runtime.addExternalCommonJsModule("ti.playservices", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external CommonJS module: ti.playservices.CommonJsSourceProvider");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("ti.barcode.BarcodeBootstrap");
			v8Runtime.addExternalModule("ti.barcode", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: ti.barcode.BarcodeBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		try {
			Class<?> clazz = Class.forName("de.marcelpociot.circularslider.TiCircularSliderBootstrap");
			v8Runtime.addExternalModule("de.marcelpociot.circularslider", (Class) clazz);
		}
		catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: de.marcelpociot.circularslider.TiCircularSliderBootstrap");
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		// The runtime is initialised only once all eight registrations have succeeded.
		// postOnCreate follows, before any module hook is called.
		KrollRuntime.init(this, v8Runtime);
		postOnCreate();
		
		// The hook is looked up as onAppCreate(TiApplication) and invoked with a null receiver, so
		// it must be static. It receives this application.
		try {
			Class<?> clazz = Class.forName("ti.flurry.FlurryAndroidModule");
			Method method = clazz.getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} 
        catch (Throwable t) {
			Log.e(TAG, "Error invoking: ti.flurry.FlurryAndroidModule.onAppCreate()");
			// Reflection wraps whatever the hook throws in InvocationTargetException. Unwrapping
			// it lets the module's own exception surface, and the same rethrow rule as the
			// bootstrap blocks then applies.
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		// Module info is added only after that module's hook has returned normally; a failing hook
		// throws first, so no info is recorded for it.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("flurry_android", "ti.flurry", "cb18a7d2-baa4-4c0d-a0b1-b07b8676f2ec", "3.0.0", "Flurry event reporting module", "Sam Sample", "Apache License, Version 2.0", "Copyright (c) 2010-2014 by Appcelerator, Inc."));
		
		try {
			Class<?> clazz = Class.forName("com.cyrifen.client.comms.CyriFenCommsModule");
			Method method = clazz.getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} 
        catch (Throwable t) {
			Log.e(TAG, "Error invoking: com.cyrifen.client.comms.CyriFenCommsModule.onAppCreate()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("CyriFenComms", "com.cyrifen.client.comms", "a2584149-f16c-4f0f-9e7a-a2abfae03a9d", "2.19.1", "smart-door-devices-comms", "Example Vendor", "Specify your license", "Example Vendor"));
		
		try {
			Class<?> clazz = Class.forName("com.cyrifen.client.video.SddVideoModule");
			Method method = clazz.getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} 
        catch (Throwable t) {
			Log.e(TAG, "Error invoking: com.cyrifen.client.video.SddVideoModule.onAppCreate()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("sdd-video", "com.cyrifen.client.video", "e3cada44-3c3a-4b25-b4f0-b66822bd7a86", "1.4.8", "sdd-video", "Example Vendor", "Specify your license", "Example Vendor"));
		// Cloudpush has no onAppCreate call here; only its bootstrap registration and this info
		// entry exist for it.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("cloudpush", "ti.cloudpush", "2d542783-c83c-4597-bd61-1073aa16ece2", "6.0.1", "ACS Push notifications for Android", "Dana Doe, Jordan Roe, Pat Poe and Jo Moe", "Appcelerator Commercial License", "Copyright (c) 2012-2019 by Axway, Inc."));
	
		KrollModuleInfo playservices = new KrollModuleInfo("playservices", "ti.playservices", "32184149-411f-436b-92a8-c6ddb98a5fb6", "16.1.3", "Titanium Google Play Services module.", "", "Apache Public License v2", "Copyright (c) 2017-2019 by Axway Appcelerator");
		// Flagged as a JS module, which matches the CommonJS source provider registered for the
		// same id earlier.
		playservices.setIsJSModule(true);
		KrollModule.addCustomModuleInfo(playservices);
		
		// Barcode, like cloudpush, gets a bootstrap and an info entry but no onAppCreate call.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("barcode", "ti.barcode", "fe2e658e-0eaf-44a6-b6d1-c074d6b986a3", "4.0.0", "Lets you process 1D/2D barcodes.", "Sky Loe & Jordan Roe", "Apache License, Version 2.0", "Copyright (c) 2010-2016 by Appcelerator, Inc."));
		
		try {
			Class<?> clazz = Class.forName("de.marcelpociot.circularslider.TiCircularSliderModule");
			Method method = clazz.getMethod("onAppCreate", TiApplication.class);
			method.invoke(null, this);
		} 
        catch (Throwable t) {
			Log.e(TAG, "Error invoking: de.marcelpociot.circularslider.TiCircularSliderModule.onAppCreate()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
		
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("TiCircularSlider", "de.marcelpociot.circularslider", "92ea5ecb-d462-433c-9967-90275ff0e99f", "3.1.7", "Circular slider with many customizations", "Max Noe", "MIT", "2014"));
		
	}

	/**
	 * Empty override: the inherited verification for the root activity is replaced by doing
	 * nothing.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}

}
