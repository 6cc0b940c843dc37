/*
 * Supplies the module's JavaScript to the Kroll runtime by reading a .js file from the app's
 * Resources assets.
 */
package com.cyrifen.client.comms;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Reads the module's JavaScript sources from the app assets.
 */
public class AssetSourceProvider implements KrollSourceCodeProvider
{

  @Override
  public String getSourceCode() {
    return getSourceCode("com.cyrifen.client.comms");
  }

  @Override
  public String getSourceCode(String path) {
    // A path equal to the module-id placeholder form maps to the plain module name, so both forms
    // read Resources/com.cyrifen.client.comms.js.
    path = path.equals("${moduleid}/com.cyrifen.client.comms") ? "com.cyrifen.client.comms" : path;
    return KrollAssetHelper.readAsset("Resources/" + path + ".js");
  }
}
