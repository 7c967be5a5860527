/*
 * Logs lifecycle events for one ITAdBase with the current banner's company, and for requests,
 * impressions and clicks may send a statistics report through BannersStatSender. A report is sent
 * only when the data's stat sending is enabled, the banner id is nonzero, and a random number from
 * 0 to 99 is below the stat probability. The country is read from storage on the first sampled
 * request and reused by later reports.
 */
package com.am.adlib.ads.banner;

import android.content.Context;

import com.am.adlib.BannersStatSender;
import com.am.adlib.ITLog;
import com.am.adlib.ITStorage;
import com.am.adlib.ads.AdListener;

import java.util.Random;

public class ITAdBannersStatListener implements AdListener {
	private Context mContext;
	private ITAdBase mITAdBase;
	
	/**
	 * Empty until a sampled request loads it; only onAdRequested fills it, so impressions or
	 * clicks reported before that carry an empty country.
	 */
	private String mCountry;
	
	public ITAdBannersStatListener(Context context, ITAdBase adBase) {
		mContext = context;
		mITAdBase = adBase;
		
		mCountry = "";
	}
	
	@Override
	public void onAdRequested() {
		String company = mITAdBase.currentBanner.getCompany();
		int id = mITAdBase.currentBanner.getId();
		ITLog.i(" ***** REQUEST ***** " + company);
		
		if (mITAdBase.data.isStatSendEnabled()) {
			// A banner whose id was never set keeps 0 and is never reported.
			if (id != 0) {
				int probability = mITAdBase.data.getStatProb();
				// With probability 30, draws 0 to 29 send, which is 30 of the 100 values. A
				// probability of 0 never sends, and 100 or more always sends.
				int rnd = new Random().nextInt(100);
				
				ITLog.i("Stat prob: " + probability + ", random: " + rnd);
				
				if (rnd < probability) {
					if (mCountry.length() == 0) {
						// Read only while empty, so an empty stored value is read again on the
						// next sampled request.
						mCountry = ITStorage.loadString(mContext, "adlib_dt", "cn");
					}
					
					String bannerName = mITAdBase.currentBanner.getName();
					
					BannersStatSender bannersStatSender = new BannersStatSender(mContext, mITAdBase.appId, mCountry);
					bannersStatSender.sendRequest(company, bannerName);
				}
			}
		} else {
			ITLog.w(" ***** STAT SEND DISABLED ***** " + company);
		}
	}
	
	@Override
	public void onAdRequestError() {
		String company = mITAdBase.currentBanner.getCompany();
		ITLog.i(" ***** BANNER REQUEST ERROR ***** " + company);
	}
	
	@Override
	public void onAdLoaded() {
		String company = mITAdBase.currentBanner.getCompany();
		ITLog.i(" ***** BANNER HAS LOADED ***** " + company);
	}
	
	@Override
	public void onAdDisplayed() {
		String company = mITAdBase.currentBanner.getCompany();
		int id = mITAdBase.currentBanner.getId();
		ITLog.i(" ***** IMPRESSION ***** " + company);
		
		if (mITAdBase.data.isStatSendEnabled()) {
			if (id != 0) {
				int probability = mITAdBase.data.getStatProb();
				// Each event draws on its own, so a request, impression and click for one banner
				// are sampled separately.
				int rnd = new Random().nextInt(100);
				
				ITLog.i("Stat prob: " + probability + ", random: " + rnd);
				
				if (rnd < probability) {
					String bannerName = mITAdBase.currentBanner.getName();
					
					BannersStatSender bannersStatSender = new BannersStatSender(mContext, mITAdBase.appId, mCountry);
					bannersStatSender.sendImpression(company, bannerName);
				}
			}
		} else {
			ITLog.w(" ***** STAT SEND DISABLED ***** " + company);
		}
	}
	
	@Override
	public void onAdNotDisplayed() {
		String company = mITAdBase.currentBanner.getCompany();
		ITLog.i(" ***** IMPRESSION ERROR ***** " + company);
	}
	
	@Override
	public void onAdClicked() {
		String company = mITAdBase.currentBanner.getCompany();
		int id = mITAdBase.currentBanner.getId();
		ITLog.i(" ***** CLICK ***** " + company);
		
		if (mITAdBase.data.isStatSendEnabled()) {
			if (id != 0) {
				int probability = mITAdBase.data.getStatProb();
				int rnd = new Random().nextInt(100);
				
				ITLog.i("Stat prob: " + probability + ", random: " + rnd);
				
				if (rnd < probability) {
					String bannerName = mITAdBase.currentBanner.getName();
					
					BannersStatSender bannersStatSender = new BannersStatSender(mContext, mITAdBase.appId, mCountry);
					bannersStatSender.sendClick(company, bannerName);
				}
			}
		} else {
			ITLog.w(" ***** STAT SEND DISABLED ***** " + company);
		}
	}
}
