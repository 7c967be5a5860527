/*
 * Holds the SDK version sent with requests and the endpoint URLs, each built by adding a path to
 * one of two hosts, so changing a host changes every URL built from it.
 */
package com.am.adlib;

/**
 * ITGeneral is core class. Here you can find urls for all requests from the SDK, the version of SDK and other constants.
 * */
public class ITGeneral {
	/**
	 * Sent as "b_version" in banner requests and as "sdk" in statistics events.
	 */
	public static final String SDK_VERSION = "3.2.4";

	private static final String BANNERS_HOST = "https://bannerapi.example";
	public static final String BANNERS_URL = BANNERS_HOST + "/handler/3/1/get";
	public static final String SYSTEM_URL = BANNERS_HOST + "/params.php";

	private static final String STAT_HOST = "https://statcollector.example";
	public static final String STAT_USAGE_URL = STAT_HOST + "/usage";
	public static final String STAT_BANNERS_REQUEST_URL = STAT_HOST + "/req";
	public static final String STAT_BANNERS_IMP_URL = STAT_HOST + "/imp";
	public static final String STAT_BANNERS_CLICK_URL = STAT_HOST + "/click";
}
