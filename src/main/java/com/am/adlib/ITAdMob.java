/*
 * Entry point of the ad SDK. It keeps a single instance and stores the current activity in a
 * static field. The first start validates the manifest app id and permissions, marks a banner
 * request as in flight, measures the screen, and then launches both the system request and the
 * banner service. Later, loadITAd builds banner views tied to the stored activity, app id and test
 * mode.
 */
package com.am.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.am.adlib.ads.banner.ITAd;
import com.am.adlib.info.ScreenInfo;

import java.util.ArrayList;

public class ITAdMob {
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_TEST_MODE = "test_mode";

	private static ITAdMob instance;
	public static Activity activity;
	public static int appId;

	private boolean mTestMode;

	/**
	 * Throws NullPointerException when the app id or a permission is missing. Because instance is
	 * assigned only after this returns, a failed start leaves it null and the next start tries
	 * again.
	 */
	private ITAdMob(boolean testMode) {
		mTestMode = testMode;
		if (getAppId(activity) == 0) {
			//appId is not set in the AndroidManifest.xml
			throw new NullPointerException("You must set the com.am.adlib.appId value in the AndroidManifest.xml file.");
		} else {
			ITLog.i("APP ID: " + appId);
		}

		ITStorage.saveBoolean(activity, "adlib_dt", "ir", true);
		validatePermissions(activity);
		ScreenInfo.calculateScreenDimension(activity);
		// Both requests run at the same time, so the first banner request sends whatever country
		// was stored before the system response arrives.
		new SystemHttpRequest(activity).request();
		new BService().start(activity, appId, testMode);
	}

	public static ITAdMob start(Activity activity) {
		return start(activity, false);
	}

	/**
	 * Returns instance of the ITAdMob for work with the SDK
	 * @param activity surrounding activity in which you work with the SDK
	 * @param testMode true if you want to work in test mode. Default is false
	 * */
	public static ITAdMob start(Activity activity, boolean testMode) {
		// The activity is replaced on every call, but testMode only takes effect on the call that
		// creates the instance.
		ITAdMob.activity = activity;
		if (instance == null) {
			instance = new ITAdMob(testMode);
		}
		return instance;
	}

	/**
	 * Create and load to the specified <code>adViewGroup</code> ITAd with default HPosition and VPosition
	 * */
	public ITAd loadITAd(ViewGroup adViewGroup) {
		return loadITAd(adViewGroup, ITAd.HPosition.CENTER, ITAd.VPosition.BOTTOM);
	}

	/**
	 * Create and load to the specified <code>adViewGroup</code> ITAd
	 * @param adViewGroup ViewGroup to which you want to add banner
	 * @param xAlign - defines the HPosition of the banner in the <code>adViewGroup</code>
	 * @param yAlign - defines the VPosition of the banner in the <code>adViewGroup</code>
	 * */
	public ITAd loadITAd(ViewGroup adViewGroup, ITAd.HPosition xAlign, ITAd.VPosition yAlign) {
		return new ITAd(activity, adViewGroup, appId, mTestMode, xAlign, yAlign);
	}

	/**
	 * Returns appId from the AndroidManifest.xml of the application
	 * @param context surrounding context
	 */
	public static int getAppId(Context context) {
		// The result is cached in the static field. A missing meta-data key yields 0, and a null
		// metaData throws and is caught, so either way the lookup is tried again on the next call.
		if (appId == 0) { // appId is not loaded yet
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				appId = ai.metaData.getInt("com.am.adlib.appId");
			} catch (Exception e) {
				ITLog.e("Exception occurred while get appID.", e);
			}
		}
		return appId;
	}

	/**
	 * All three permissions are checked first, so a single exception lists every missing one
	 * together.
	 */
	private void validatePermissions(Activity activity) {
		//validate required permissions
		String[] permissions = new String[]{
				"android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_COARSE_LOCATION"
		};
		ArrayList<String> missingPermissions = new ArrayList<String>(permissions.length);
		for (String permission : permissions) {
			if (!isPermissionEnabled(activity, permission)) missingPermissions.add(permission);
		}
		if (missingPermissions.size() != 0) {
			throw new NullPointerException("Add following permissions to the AndroidManifest.xml: " + missingPermissions.toString());
		}
	}

	private boolean isPermissionEnabled(Context context, String permission) {
		// Reports the app's own grant when the call does not come from another process.
		int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

}
