/*
 * Drives the banner rotation of a web view ad. It picks a banner from ITAdData, fills device
 * placeholders into its text, loads it as a URL or as inline data, then schedules the next show
 * from how long loading took. show blanks the page and retries in 5 s when the data is inactive,
 * and otherwise loads the chosen banner. After a failed display, a Regular banner gives way to the
 * backfill, and other banners to the default banner, while enough time remains; otherwise show
 * runs again. Subclasses supply openClickUrl.
 */
package com.am.adlib.ads.banner;

import android.content.Context;

import com.am.adlib.ITLog;
import com.am.adlib.ads.AdWebView;
import com.am.adlib.info.DeviceInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ITAdBase extends AdWebView {
	/**
	 * Set to LoadUrl, LoadData or LoadDataUrl when loading starts, and back to Loaded by
	 * onAdLoaded.
	 */
	protected ITAdState state;
	protected ITAdData data;
	
	protected int appId;
	protected ITAdBanner currentBanner;
	
	/**
	 * Both in milliseconds. remnantShowTime is what remains of a failed Regular banner's slot,
	 * which backfill and default banners then use up; loadingTime runs from requestTime to display
	 * or failure.
	 */
	protected int remnantShowTime, loadingTime;
	protected long requestTime;
	
	protected ITAdBannersStatListener bannersStatListener;
	
	public ITAdBase(Context context, int appId, boolean testMode) {
		super(context, testMode);
		
		this.appId = appId;
		
		data = new ITAdData(context);
		state = ITAdState.Loaded;
		currentBanner = data.getDefaultBanner();
		
		bannersStatListener = new ITAdBannersStatListener(context, this);
		addAdListener(bannersStatListener);
	}
	
	@Override
	public void show() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				currentBanner = data.getBanner();
				
				if (!data.isActive()) {
					loadUrl("javascript:document.getElementsByTagName('html')[0].innerHTML = '';");
					
					bannerShowDelay(5000);
				} else {
					loadCurrentBanner();
				}
			}
		});
	}
	
	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		
		state = ITAdState.Loaded;
	}
	
	@Override
	public void onAdDisplayed() {
		super.onAdDisplayed();
		
		loadingTime = (int) (System.currentTimeMillis() - requestTime);
		
		int delay;
		
		if (currentBanner.getBannerType() == ITAdBanner.BannerType.Regular) {
			int refreshRate = currentBanner.getRefreshRate() * 1000;
			// With a 30 s refresh, a 2000 ms load waits 28000 ms; a 27000 ms load would leave
			// 3000, so the 5000 floor applies.
			delay = refreshRate - loadingTime > 5000 ? refreshRate - loadingTime : 5000;
		} else {
			// Non-Regular banners spend what is left of the slot: with 20000 left and a 3000 ms
			// load, 17000 remains.
			remnantShowTime -= loadingTime;
			
			delay = remnantShowTime > 5000 ? remnantShowTime : 5000;
		}
		
		ITLog.i("delay: " + delay);
		bannerShowDelay(delay);
	}
	
	@Override
	public void onAdNotDisplayed() {
		super.onAdNotDisplayed();
		
		loadingTime = (int) (System.currentTimeMillis() - requestTime);
		
		if (currentBanner.getBannerType() == ITAdBanner.BannerType.Regular) {
			int refreshRate = currentBanner.getRefreshRate() * 1000;
			// With a 30 s refresh and a 4000 ms failure, 26000 remains, which is over 8000, so the
			// backfill is tried. With a 10 s refresh, 6000 remains and show picks the next banner
			// instead.
			remnantShowTime = refreshRate - loadingTime > 5000 ? refreshRate - loadingTime : 5000;
			
			ITLog.i("remnantShowTime: " + remnantShowTime);
			
			if (remnantShowTime > 8000) {
				currentBanner = data.getBackfill();
				loadCurrentBanner();
			} else {
				show();
			}
		} else {
			// Each failed non-Regular load subtracts its loading time, so a failing default banner
			// keeps retrying until 5000 ms or less remains.
			remnantShowTime -= loadingTime;
			
			ITLog.i("remnantShowTime: " + remnantShowTime);
			
			if (remnantShowTime > 5000) {
				currentBanner = data.getDefaultBanner();
				loadCurrentBanner();
			} else {
				show();
			}
		}
		
	}
	
	@Override
	protected void onBannerShowDelayFinished() {
		show();
	}
	
	@Override
	public void stop() {
		super.stop();
		
		// Guarded because stop may be called when data is not set.
		if (data != null) {
			data.stopTimer();
		}
	}
	
	protected abstract void openClickUrl(String clickUrl);
	
	private void loadCurrentBanner() {
		try {
			// Fired before requestTime is set and before loading, so the stat listener reads the
			// banner being requested and the measured time covers the whole load.
			onAdRequested();
			requestTime = System.currentTimeMillis();
			getSettings().setUseWideViewPort(currentBanner.getUseVp());
			
			String text = currentBanner.getText();
			String baseUrl = currentBanner.getBaseUrl();
			
			// Placeholders are filled in before either kind of load.
			text = replaceSpecials(text);
			
			if (currentBanner.getTextType() == ITAdBanner.TextType.Url) {
				state = ITAdState.LoadUrl;
				
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("referer", "http://adreferrer.example");
				loadUrl(text, headers);
			} else {
				state = currentBanner.getTextType() == ITAdBanner.TextType.DataUrl ? ITAdState.LoadDataUrl : ITAdState.LoadData;
				
				// Without a base URL, the text is loaded as plain data.
				if (baseUrl.length() > 0) {
					loadDataWithBaseUrl(baseUrl, text);
				} else {
					loadData(text);
				}
			}
		} catch (Exception e) {
			ITLog.e("Exception occurred while load current banner.", e);
			// Any failure in building or starting the load schedules another show in 5 s.
			bannerShowDelay(5000);
		}
	}
	
	
	/**
	 * Each placeholder has its own try, so a failure leaves only that placeholder in the text
	 * while the rest are still replaced. The user agent is URL-encoded only for Url text, because
	 * there it becomes part of a URL.
	 */
	private String replaceSpecials(String text) {
		try {
			String userAgent = getSettings().getUserAgentString();
			if (currentBanner.getTextType() == ITAdBanner.TextType.Url) {
				userAgent = URLEncoder.encode(userAgent, "UTF-8");
			}
			text = text.replace("PLACE_FOR_USER_AGENT", userAgent);
		} catch (Exception e) {
			ITLog.e("Exception occurred while replace User Agent.", e);
		} 
		
		String androidId = "";
		try {
			androidId = DeviceInfo.getAndroidId(context);
			text = text.replace("PLACE_FOR_ANDROID_ID", androidId);
		} catch (Exception e) {
			ITLog.e("Exception occurred while replace Android Id.", e);
		}
		
		try {
			String androidIdMD5 = DeviceInfo.getMD5AndroidId(androidId);
			text = text.replace("PLACE_FOR_MD5_ANDROID_ID", androidIdMD5);
		} catch (Exception e) {
			ITLog.e("Exception occurred while replace MD5 Android Id.", e);
		}
		
		try {
			String androidIdSHA1 = DeviceInfo.getSHA1AndroidId(androidId);
			text = text.replace("PLACE_FOR_SHA1_ANDROID_ID", androidIdSHA1);
		} catch (Exception e) {
			ITLog.e("Exception occurred while replace Android Id.", e);
		}
		
		return text;
	}
}
