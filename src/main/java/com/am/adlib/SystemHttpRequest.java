/*
 * Asks the server for the caller's IP address and country by posting {"params":["ip","cntr"]}.
 * Values that pass the checks are saved to "adlib_dt" under "ip" and "cn", where BService reads
 * the country for later banner requests.
 */
package com.am.adlib;

import android.content.Context;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SystemHttpRequest extends ITHttpRequest {

	private StringEntity entity;

	public SystemHttpRequest(Context context) {
		super(context);
		try {
			JSONObject json = new JSONObject();
			JSONArray jParams = new JSONArray();
			jParams.put("ip");
			jParams.put("cntr");
			json.put("params", jParams);
			entity = new StringEntity(json.toString());
		} catch (Exception e) {
			ITLog.e("Exception occurred while build System Request.", e);
		}
	}

	@Override
	public void request() {
		ITLog.i("Send System request.");
		if (entity != null) {
			sendPost(ITGeneral.SYSTEM_URL, entity);
		}
	}

	@Override
	protected void onSuccess(String response) {
		try {
			ITLog.i("System response received. " + response);
			HashMap<String,Object> data = new HashMap<String, Object>();
			JSONObject jsonObject = new JSONObject(response);

			// Only a two-character country code is kept, and an IP is kept only when it is
			// non-empty and contains a dot. A value that is rejected leaves any older stored value
			// in place.
			String country = jsonObject.optString("cntr", null);
			if (country != null && country.length() == 2) {
				ITLog.i("My Country: " + country);
				data.put("cn", country);
			}

			String ip = jsonObject.optString("ip", null);
			if (ip != null && ip.length() != 0 && ip.contains(".")) {
				ITLog.i("My IP Address: " + ip);
				data.put("ip", ip);
			}

			ITStorage.save(context, "adlib_dt", data);
		} catch (Exception e) {
			ITLog.e("Exception occurred while parse System response.", e);
		}
	}

	@Override
	protected void onError(Exception e) {
		ITLog.e("Couldn't fetch System response.", e);
		// Network errors are retried, but a response that fails to parse is only logged.
		retry();
	}

	@Override
	protected void onRetryAttemptsFinished() {
		ITLog.w("Max attempts for System request are finished.");
	}
}
