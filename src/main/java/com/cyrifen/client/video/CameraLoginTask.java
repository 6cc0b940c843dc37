/*
 * Logs a camera proxy in through the native SDK on whichever thread runs this task, first creating
 * the SDK handle if the proxy still holds -1. If CheckHandle returns 2, the task reports success
 * without logging in again. Otherwise it stores Login's code on the proxy. Code 0 applies the
 * snapshot configuration and reports success; any other code goes to the error callback with its
 * message.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;

import org.appcelerator.kroll.KrollFunction;

class CameraLoginTask implements Runnable {
	final CameraProxy proxy;
	final KrollFunction successCallback;
	final KrollFunction errorCallback;
	
	CameraLoginTask(CameraProxy proxy, KrollFunction successCallback, KrollFunction errorCallback) {
		this.proxy = proxy;
		this.successCallback = successCallback;
		this.errorCallback = errorCallback;
	}
	
	@Override
	public void run() {
		
		if (proxy.foscamHandle == -1) {
			proxy.foscamHandle = FosSdkJNI.Create("", proxy.uid, proxy.user, proxy.password, 88, 88, 0, 0);
		}
		
		// Event polling starts before the handle state is checked, so it runs whether or not a
		// login follows.
		proxy.startEventPolling();
		
		int loginResult = FosSdkJNI.CheckHandle(proxy.foscamHandle, new Integer(-1));
		
		if (loginResult == 2) {
			proxy.reportSuccess(successCallback);
		} else {
			Integer loginHandle = new Integer(-1);
			proxy.loginCode = FosSdkJNI.Login(proxy.foscamHandle, loginHandle, SdkHelper.LONG_TIMEOUT_MS);
			switch (proxy.loginCode) {
				case 0:
					FosSdkJNI.SetSnapConfig(proxy.foscamHandle, SdkHelper.createSnapConfig(), SdkHelper.DEFAULT_TIMEOUT_MS);
					proxy.reportSuccess(successCallback);
					break;
				default:
					proxy.reportError(errorCallback, proxy.loginCode, SdkHelper.getResultMessage(proxy.loginCode));
					break;
			}
		}
	}

}
