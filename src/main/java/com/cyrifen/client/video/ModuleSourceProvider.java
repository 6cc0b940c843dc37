/*
 * Supplies this module's JavaScript source to Kroll by reading a bundled asset; the no-argument
 * form and the placeholder-prefixed name both resolve to the module id's file.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class ModuleSourceProvider implements KrollSourceCodeProvider
{
	public ModuleSourceProvider()
	{
	}

	@Override
	public String getSourceCode() {
		return getSourceCode("com.cyrifen.client.video");
	}

	@Override
	public String getSourceCode(String name) {
		if (name.equals("${moduleid}/com.cyrifen.client.video")) {
			name = "com.cyrifen.client.video";
		}

		// For example, the default name reads Resources/com.cyrifen.client.video.js.
		return KrollAssetHelper.readAsset("Resources/" + name + ".js");
	}
}
