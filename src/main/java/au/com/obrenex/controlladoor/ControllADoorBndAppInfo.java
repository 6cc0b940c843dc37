/*
 * Supplies fixed application metadata to Titanium through ITiAppInfo. Every getter returns a
 * constant, and the constructor keeps nothing from the TiApplication it receives.
 */
package au.com.obrenex.controlladoor;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class ControllADoorBndAppInfo implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";

	/**
	 * The application argument is accepted only to match the expected constructor shape; no state
	 * is stored.
	 */
	public ControllADoorBndAppInfo(TiApplication app) 
	{
	}

	@Override
	public String getDeployType() {
		return "production";
	}

	@Override
	public String getId() {
		return "au.com.obrenex.controlladoor";
	}

	@Override
	public String getName() {
		return "controll-a-door-bnd";
	}

	@Override
	public String getVersion() {
		return "2.5.206";
	}

	@Override
	public String getPublisher() {
		return "Example Publisher";
	}

	@Override
	public String getUrl() {
		return "http://www.publisher.example/";
	}

	@Override
	public String getCopyright() {
		return "2016 Example Publisher";
	}

	@Override
	public String getDescription() {
		return "Example controll-a-door app";
	}

	@Override
	public String getIcon() {
		return "@mipmap/ic_launcher.png";
	}

	/**
	 * Hard-coded true, so this flag does not vary between builds of this class.
	 */
	@Override
	public boolean isAnalyticsEnabled() {
		return true;
	}

	@Override
	public String getGUID() {
		return "YOUR_APP_GUID";
	}

	@Override
	public boolean isFullscreen() {
		return false;
	}

	@Override
	public String getBuildType() {
		// Returns an empty string rather than null, so callers get a non-null build type.
		return "";
	}
}
