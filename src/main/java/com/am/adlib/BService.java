/*
 * Fetches the banner configuration, rewrites the templated banner texts and stores the result,
 * then schedules the next fetch. The start method builds form data from the app id, the SDK
 * version and the stored country, and hands it to a BannersRequester. A successful response is
 * kept until GeoInfo reports a location, and only then parsed and saved with a timestamp. Every
 * path that ends a cycle, whether by success or by running out of retries, schedules a timer that
 * calls start again, so refreshing never stops on its own. The "ir" flag in "adlib_dt" is true
 * while a request is in flight and is cleared when a cycle ends.
 */
package com.am.adlib;

import android.content.Context;

import com.am.adlib.ads.banner.ITAdBanner;
import com.am.adlib.info.AppInfo;
import com.am.adlib.info.DeviceInfo;
import com.am.adlib.info.GeoInfo;
import com.am.adlib.info.Replacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BService {

	/**
	 * Separates the save timestamp from the JSON in the stored "bn" value, as in
	 * "<millis>._-:-_.{...}".
	 */
	public static final String BANNERS_DIVISOR = "._-:-_.";
	/**
	 * 10 * 60 * 1000 = 600000 ms, or ten minutes, used until a response supplies a positive rate.
	 */
	public static final int DEFAULT_BANNERS_UPDATE_RATE_IN_MILLISECONDS = 10 * 60 * 1000;

	private int mAppId;
	private boolean mTestMode;

	public void start(Context context, int appId, boolean testMode) {
		try {
			ITLog.e("BService start!!! appID: " + appId + ", testMode: " + testMode);
			mAppId = appId;
			mTestMode = testMode;
			// An app id of 0 means the caller gave none, so it falls back to the manifest value
			// that ITAdMob.getAppId reads and caches.
			if (mAppId == 0) {
				mAppId = ITAdMob.getAppId(context);
			}

			List<NameValuePair> data = new ArrayList<NameValuePair>(2);
			data.add(new BasicNameValuePair("app_id", mAppId + ""));
			data.add(new BasicNameValuePair("b_version", ITGeneral.SDK_VERSION));
			// Sends the country code that SystemHttpRequest saved under "cn", so it can be stale
			// or absent on the first run.
			data.add(new BasicNameValuePair("cntr", ITStorage.loadString(context, "adlib_dt", "cn")));

			ITLog.i("Banners request string: " + data.toString());

			// A new requester is built on every cycle, because the timer calls start again instead
			// of reusing this one.
			BannersRequester bannersRequester = new BannersRequester(context, data);
			bannersRequester.request();
		} catch (Exception e) {
			ITLog.e("Exception occurred while send banners request.", e);
		}
	}

	/**
	 * Implements GeoListener so that GeoInfo can call back into onGetGeo once a location is known.
	 */
	private class BannersRequester extends ITHttpRequest implements  GeoListener{
		
		private StringEntity mEntity;
		private String mResponse;
		private boolean mStatistics;
		private int mBannersUpdateRate;

		private DeviceInfo mDeviceInfo;
		private GeoInfo mGeoInfo;
		private AppInfo mAppInfo;

		public BannersRequester(Context context, List<NameValuePair> data) {
			super(context);
			try {
				mDeviceInfo = new DeviceInfo(context);
				mGeoInfo = new GeoInfo(context, this);
				mAppInfo = new AppInfo(context);
				mBannersUpdateRate = DEFAULT_BANNERS_UPDATE_RATE_IN_MILLISECONDS;
				// If anything here throws, mEntity stays null, request() posts nothing, and no
				// further cycle is scheduled.
				mEntity = new UrlEncodedFormEntity(data);
				ITStorage.saveBoolean(context, "adlib_dt", "ir", true);
			} catch (Exception e) {
				ITLog.e("Exception occurred while encode Banner Request data.", e);
			}
		}

		@Override
		public void request() {
			ITLog.d("Send request for banners.");
			if (mEntity != null) {
				sendPost(ITGeneral.BANNERS_URL, mEntity);
			}
		}

		@Override
		protected void onSuccess(String response) {
			ITLog.d(" ********** NEW BANNERS RECEIVED ********** \n" + response);
			// An empty body is treated like a failure and retried.
			if (response.length() == 0) {
				retry();
			} else {
				// Parsing waits for the location because Replacer needs GeoInfo to fill in the
				// templates.
				mResponse = response;
				// banners are parsed once the location is known (see onGetGeo)
				mGeoInfo.getLastLocation();
			}
		}

		@Override
		protected void onError(Exception e) {
			ITLog.e("Couldn't fetch banners.", e);
			retry();
		}

		@Override
		protected void onRetryAttemptsFinished() {
			try {
				ITLog.w("Max attempts for Banners request are finished.");
				// Even after giving up, the flag is cleared and the next cycle is still scheduled,
				// so periodic refresh goes on.
				ITStorage.saveBoolean(context, "adlib_dt", "ir", false);
				setBannersRequestAlarm();
			} catch (Exception e) {
				ITLog.e("Exception.", e);
			}
		}
		
		@Override
		public void onGetGeo() {
			try {
				String replaced = parseAndReplace(mResponse);
				HashMap<String, Object> data = new HashMap<String, Object>();
				// The timestamp prefix records when these banners were saved; "se" stores the
				// statistics flag read during parsing.
				data.put("bn", System.currentTimeMillis() + BANNERS_DIVISOR + replaced);
				data.put("ir", false);
				data.put("se", mStatistics);
				ITStorage.save(context, "adlib_dt", data);
				setBannersRequestAlarm();
			} catch (Exception e) {
				ITLog.e("Exception occurred while parsing received banners.", e);
				// Any parse failure, including a required key missing from the JSON, retries the
				// whole request.
				retry();
			}
		}

		/**
		 * A one-shot timer that cancels itself inside run so that its thread ends. It restarts
		 * with the same app id and test mode, after the server rate if one was parsed, or else
		 * after the default.
		 */
		private void setBannersRequestAlarm() {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					BService.this.start(BannersRequester.this.context, mAppId, mTestMode);
				}
			}, mBannersUpdateRate);
		}

		private String parseAndReplace(String response) throws Exception {

			JSONObject jsonObject = new JSONObject(response);

			mStatistics = jsonObject.getBoolean("statistics");

			// The server gives the rate in seconds, so 300 becomes 300000 ms; a zero or negative
			// value keeps the previous rate.
			int bannersUpdateRateInMilliseconds = 1000 * jsonObject.getInt("banners_update_rate");
			if (bannersUpdateRateInMilliseconds > 0) {
				mBannersUpdateRate = bannersUpdateRateInMilliseconds;
			}

			JSONObject jsonBackfill = jsonObject.getJSONObject("backfill");
			JSONArray jsonBanners = jsonObject.getJSONArray("banners");

			int backfillTextType = jsonBackfill.getInt("text_type");
			//replace variables in backfill banner
			String backfillText = jsonBackfill.getString("text");
			// The last argument tells Replacer whether this text is of the Url text type.
			backfillText = Replacer.replaceTemplates(backfillText, mDeviceInfo, mGeoInfo, mAppInfo, backfillTextType == ITAdBanner.TextType.Url.getTextTypeId());
			jsonBackfill.put("text", backfillText);

			//log common information about received banners
			String active     = "Active: " + jsonObject.getBoolean("banner_active");
			// These reads only feed the log, but getInt and getBoolean throw on a missing key, so
			// these fields are required too.
			String statistics = "\nStatistics: " + mStatistics;
			String bannersUpdateRate = "\nBannersUpdateRate: " + mBannersUpdateRate;
			String cbs        = "\nCBS: " + jsonObject.getInt("cbs");
			String cbm        = "\nCBM: " + jsonObject.getInt("cbm");
			String statProb   = "\nSTAT PROB: " + jsonObject.getInt("stat_prob");
			ITLog.i(active + statistics + bannersUpdateRate + cbs + cbm + statProb);

			//log backfill information
			String refreshRate = " refresh_rate: " + jsonBackfill.getInt("refresh_rate");
			String name        = ", name: " + jsonBackfill.getString("name");
			String company     = ", company: " + jsonBackfill.getString("company");
			String baseUrl     = ", base_url: " + jsonBackfill.getString("base_url");
			String textType    = ", text_type: " + backfillTextType;
			String id          = ", id: " + jsonBackfill.getInt("id");
			String weight      = ", weight: " + jsonBackfill.getDouble("weight");
			String useVp       = ", use_vp: " + jsonBackfill.getBoolean("use_vp");
			ITLog.i("Backfill. " + refreshRate + name + company + baseUrl + textType + id + weight + useVp);

			//replace variables in banners and log information
			for (int i = 0; i < jsonBanners.length(); i++) {
				JSONObject jsonBanner = jsonBanners.getJSONObject(i);
				int bannerTextType = jsonBanner.getInt("text_type");
				String bannerText = jsonBanner.getString("text");
				bannerText = Replacer.replaceTemplates(bannerText, mDeviceInfo, mGeoInfo, mAppInfo, bannerTextType == ITAdBanner.TextType.Url.getTextTypeId());
				jsonBanner.put("text", bannerText);

				refreshRate = " refresh_rate: " + jsonBanner.getInt("refresh_rate");
				name        = ", name: " + jsonBanner.getString("name");
				company     = ", company: " + jsonBanner.getString("company");
				baseUrl     = ", base_url: " + jsonBanner.getString("base_url");
				textType    = ", text_type: " + bannerTextType;
				id          = ", id: " + jsonBanner.getInt("id");
				weight      = ", weight: " + jsonBanner.getDouble("weight");
				useVp       = ", use_vp: " + jsonBanner.getBoolean("use_vp");
				ITLog.i(i + " Banner. " + refreshRate + name + company + baseUrl + textType + id + weight + useVp);
				ITLog.i("bannerText: " + bannerText);
			}

			// The nested objects were changed in place by put, so serialising the top object
			// includes the replaced texts.
			return jsonObject.toString(); //with replaced backfill and banners texts
		}
	}
}
