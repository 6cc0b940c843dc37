/*
 * Stand-in for the Titanium SDK's KrollAssetHelper: reads script assets through the app's
 * AssetCrypt.
 */
package org.appcelerator.kroll.util;

public final class KrollAssetHelper {

    /** Reads the app's packed script assets. */
    public interface AssetCrypt {
        String readAsset(String path);
    }

    private static AssetCrypt assetCrypt;

    private KrollAssetHelper() {
    }

    public static void setAssetCrypt(AssetCrypt crypt) {
        assetCrypt = crypt;
    }

    public static String readAsset(String path) {
        // Null without an AssetCrypt; the SDK then reads plain assets.
        return assetCrypt == null ? null : assetCrypt.readAsset(path);
    }
}
