/*
 * Implements KrollAssetHelper.AssetCrypt with a reader that gives null for every path.
 */
package au.com.obrenex.controlladoor;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * The app's asset reader for KrollAssetHelper. The app ships no packed script assets, so there is
 * nothing to find.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	@Override
	public String readAsset(String path) {
		return null;
	}
}
