package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Bootstraps the native code of the module.
 */
public class SddVideoBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		// All bootstrap work is done by the native method below.
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
