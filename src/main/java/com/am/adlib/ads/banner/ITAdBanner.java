/*
 * Holds one banner's settings: kind, content text and how it is loaded, base URL, refresh rate,
 * weight, viewport flag, id, name and company. All of these are mutable fields filled through
 * setters. New instances start with Data text, a 5 second refresh, empty strings and id 0.
 */
package com.am.adlib.ads.banner;

public class ITAdBanner {
	private int mId, mRefreshRate;
	/**
	 * Read directly by ITAd.openClickUrl, where the value 1 sends web links to AdActivity; it
	 * defaults to 0.
	 */
	public int loadType;
	private boolean mUseVp;
	
	private double mWeight;
	
	private String mCompany, mName, mText, mBaseUrl;
	
	private TextType mTextType;
	private BannerType mBannerType;
	
	public enum BannerType {
		Default,
		Regular,
		Backfill
	}
	
	public enum TextType {
		/**
		 * Each id matches the code setTextType accepts for that constant.
		 */
		Url(0),
		Data(1),
		DataUrl(2);
		
		private int mTextTypeId;
		
		private TextType(int textTypeId) {
			mTextTypeId = textTypeId;
		}
		
		public int getTextTypeId() {
			return mTextTypeId;
		}
	}
	
	public ITAdBanner(BannerType bannerType) {
		mBannerType = bannerType;
		
		mTextType = TextType.Data;
		// In seconds; ITAdBase multiplies it by 1000 when scheduling.
		mRefreshRate = 5;
		
		mCompany = "";
		mName = "";
		mText = "";
		mBaseUrl = "";
	}
	
	public BannerType getBannerType() {
		return mBannerType;
	}
	
	public TextType getTextType() {
		return mTextType;
	}
	
	public boolean getUseVp() {
		return mUseVp;
	}
	
	public int getId() {
		return mId;
	}
	
	public int getRefreshRate() {
		return mRefreshRate;
	}
	
	public double getWeight() {
		return mWeight;
	}
	
	public String getCompany() {
		return mCompany;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getText() {
		return mText;
	}
	
	public String getBaseUrl() {
		return mBaseUrl;
	}
	
	/**
	 * Unknown codes fall back to Data, so a code of 7 gives Data, the same as 1.
	 */
	public void setTextType(int textType) {
		switch (textType) {
			case 0:
				mTextType = TextType.Url;
				break;
				
			case 1:
				mTextType = TextType.Data;
				break;
				
			case 2:
				mTextType = TextType.DataUrl;
				break;
				
			default:
				mTextType = TextType.Data;
				break;
		}
	}
	
	public void setUseVp(boolean useVp) {
		mUseVp = useVp;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public void setRefreshRate(int refreshRate) {
		mRefreshRate = refreshRate;
	}
	
	public void setWeight(double weight) {
		mWeight = weight;
	}
	
	public void setCompany(String company) {
		mCompany = company;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}
	
	public void setText(String text) {
		mText = text;
	}
}
