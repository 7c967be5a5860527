/*
 * Builds small JSON statistics events for banners (requests, impressions and clicks) and posts
 * each one as a raw JSON body. Every send method first sets shared fields (type, company, URL,
 * data and entity) and then starts a Sender. The Sender reads those fields when it posts and logs,
 * so its callbacks report whatever the most recent send call set. Failures are only logged and are
 * never retried here.
 */
package com.am.adlib;

import android.content.Context;

import com.am.adlib.info.DeviceInfo;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class BannersStatSender {
    private String statType;
    private StringEntity mStatEntity;
    private String mData;
    private Context mContext;
    private String mCompany;
    private String mUrl;
    private int mAppId;
    private String mCountry;

    /**
     * The app id and country are fixed per instance and go into every event.
     */
    public BannersStatSender(Context context, int appId, String country) {
        mContext = context;
        mAppId = appId;
        mCountry = country;
    }

    public void sendRequest(String company, String name) {
        statType = "REQUEST";
        mCompany = company;
        mUrl = ITGeneral.STAT_BANNERS_REQUEST_URL;
        try {
            JSONObject jsonObject = getStatJSONObject(company, name);

            mData = jsonObject.toString();
            // StringEntity sends the JSON text as it is, with no form encoding.
            mStatEntity = new StringEntity(mData);

            new Sender(mContext).request();
        } catch (Exception e) {
            ITLog.e("Exception occurred while build " + statType + " json object.", e);
        }
    }

    public void sendImpression(String company, String name) {
        statType = "IMPRESSION";
        mCompany = company;
        mUrl = ITGeneral.STAT_BANNERS_IMP_URL;
        try {
            JSONObject jsonObject = getStatJSONObject(company, name);

            mData = jsonObject.toString();
            mStatEntity = new StringEntity(mData);

            new Sender(mContext).request();
        } catch (Exception e) {
            ITLog.e("Exception occurred while build " + statType + " json object.", e);
        }
    }

    public void sendClick(String company, String name) {
        statType = "CLICK";
        mCompany = company;
        mUrl = ITGeneral.STAT_BANNERS_CLICK_URL;
        try {
            JSONObject jsonObject = getStatJSONObject(company, name);
            // Only click events carry the extra click_type field.
            jsonObject.put("click_type", 3);

            mData = jsonObject.toString();
            mStatEntity = new StringEntity(mData);

            new Sender(mContext).request();
        } catch (Exception e) {
            ITLog.e("Exception occurred while build " + statType + " json object.", e);
        }
    }

    /**
     * Holds the fields common to all three events; layer is always 0.
     */
    private JSONObject getStatJSONObject(String company, String name) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_id", mAppId);
        jsonObject.put("android_id", DeviceInfo.getAndroidId(mContext));
        jsonObject.put("country", mCountry);
        jsonObject.put("company", company);
        jsonObject.put("name", name);
        jsonObject.put("sdk", ITGeneral.SDK_VERSION);
        jsonObject.put("layer", 0);
        return jsonObject;
    }

    private class Sender extends ITHttpRequest {
        public Sender(Context context) {
            super(context);
        }

        @Override
        public void request() {
            // mStatEntity is still null if building the JSON or the entity threw, and then nothing
            // is posted.
            if (mStatEntity != null) {
                ITLog.i("SEND " + statType + ". " + mCompany + ". " + mData);
                sendPost(mUrl, mStatEntity);
            }
        }

        @Override
        protected void onSuccess(String response) {
            ITLog.i(" *** SUCCESSFULLY SEND " + statType + " *** " + mCompany);
        }

        @Override
        protected void onError(Exception e) {
            // Unlike the banner and system requests, errors here do not call retry(), so a failed
            // event is dropped.
            ITLog.e(" *** COULDN'T SEND " + statType + " *** " + mCompany, e);
        }

        @Override
        protected void onRetryAttemptsFinished() {
            ITLog.w("Max attempts for Stat " + statType + " are finished." + mCompany);
        }
    }
}
