/*
 * Sets up a MoPub banner and an optional interstitial for an activity, then shows the interstitial
 * when scene events arrive. Lifecycle hooks forward to static methods that share one activity, one
 * banner, one interstitial and two timers. onCreate must run first: it stores the activity that
 * the manifest readers use and creates the ad objects that later calls expect. A fixed-rate timer
 * re-arms the show flag every 30 seconds. Each show clears the flag again. After a failed load,
 * one delayed retry is scheduled; after a dismissal, the next interstitial loads at once.
 */
package com.am.wrapper;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.am.analytics.Usage;
import com.am.events.Event;
import com.am.events.ShowInterstitialListener;
import com.am.events.UnityAppListener;
import com.am.substrate.Substrate;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.Timer;
import java.util.TimerTask;

public class Wrapper {

    /**
     * Set in onCreate. Both manifest readers need it, so it must be assigned before either runs.
     */
    private static Activity activity;
    private static MoPubView mopubView;
    /**
     * Manifest meta-data key for the banner ad unit. A missing or wrongly sized value makes
     * onCreate throw.
     */
    private static final String STANDARD_AD_ID = "com.am.mopub.standartAdUnitId";
    private static final int MOPUB_AD_UNIT_ID_LENGTH = 32;

    private static MoPubInterstitial mopubInterstitial;
    private static final String INTERSTITIAL_AD_ID = "com.am.mopub.interstitialAdUnitId";
    private static final int MOPUB_AD_UNIT_INTERSTITIAL_ID_LENGTH = 32;

    /**
     * Starts false, so no interstitial can show until the first cooldown tick, 30000 ms after
     * onCreate.
     */
    private static boolean isInterstitialCanShow;
    private static Timer interstitialTimer;
    private static TimerTask interstitialTimerTask;
    private static final int MOPUB_INTERSTITIAL_COOLDOWN = 30000;

    /**
     * Non-null only while a failed-load retry is pending. onInterstitialFailed uses this to allow
     * at most one pending retry.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    private static final int MOPUB_INTERSTITIAL_FAILLOAD_REFRESH_RATE = 10000;

    /**
     * Only logs. Unlike the interstitial, a failed banner is not reloaded by this code.
     */
    private static MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView view) {
            WLogging.debug();
        }

        @Override
        public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
            WLogging.debug();
        }

        @Override
        public void onBannerClicked(MoPubView view) {
            WLogging.debug();
        }

        @Override
        public void onBannerExpanded(MoPubView view) {
            WLogging.debug();
        }

        @Override
        public void onBannerCollapsed(MoPubView view) {
            WLogging.debug();
        }
    };

    /**
     * Keeps an interstitial loaded. It reloads right after a dismissal and retries 10000 ms after
     * a failure.
     */
    private static MoPubInterstitial.InterstitialAdListener interstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            WLogging.debug();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            WLogging.debug();
            // Further failures while a retry is pending schedule nothing extra, so repeated
            // failures cause one reload per 10-second window.
            if (timer == null && timerTask == null) {
                timer = new Timer("refreshDelayTimer");
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer runs on its own thread, so the load is posted to the main
                        // looper rather than called here.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadMopubInterstitialAd();
                            }
                        });
                        // Clearing the fields lets the next failure schedule a new retry. This
                        // happens on the timer thread, possibly before the posted load runs.
                        timer = null;
                        timerTask = null;
                    }
                };
                timer.schedule(timerTask, MOPUB_INTERSTITIAL_FAILLOAD_REFRESH_RATE);
            }
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            WLogging.debug();
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            WLogging.debug();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            WLogging.debug();
            // Loading again after each dismissal means an ad is usually ready by the next
            // showInterstitial call.
            loadMopubInterstitialAd();
        }
    };

    public static void onCreate(Activity activity) {
        WLogging.debug();
        Wrapper.activity = activity;
        // Guarded so a second onCreate without onDestroy does not start a second cooldown timer.
        if (interstitialTimer == null) {
            interstitialTimer = new Timer("interstitialTimer");
            interstitialTimerTask = new TimerTask() {
                @Override
                public void run() {
                    WLogging.trace("InterstitialCanShow");
                    isInterstitialCanShow = true;
                }
            };
            // Fixed rate, not reset on show. For example, if an ad shows at 45 s, the tick at 60 s
            // re-arms the flag, so the gap can be as short as 15 s.
            interstitialTimer.scheduleAtFixedRate(interstitialTimerTask, MOPUB_INTERSTITIAL_COOLDOWN, MOPUB_INTERSTITIAL_COOLDOWN);
        }

        Substrate amSubstrate = new Substrate(activity);
        amSubstrate.getScreenViewGroup();
        ViewGroup adViewGroup = amSubstrate.getAdViewGroup();

        // Registers the listener that turns scene events into showInterstitial calls.
        Event.setAMListener(new WrapperListener());

        // Throws if the banner id is missing, empty or not 32 characters, so startup stops before
        // any view is added.
        String standartAdUnitId = getRequiredStringMetaDataFromManifest(STANDARD_AD_ID, MOPUB_AD_UNIT_ID_LENGTH);
        mopubView = new MoPubView(activity);
        mopubView.setAdUnitId(standartAdUnitId);
        mopubView.setBannerAdListener(bannerAdListener);
        // The banner goes into the ad container supplied by Substrate; loading starts right after
        // it is attached.
        adViewGroup.addView(mopubView);
        loadMopubAd();

        String interstitialAdUnitId = getOptionalStringMetaDataFromManifest(INTERSTITIAL_AD_ID, MOPUB_AD_UNIT_INTERSTITIAL_ID_LENGTH);
        // Without a valid 32-character id, mopubInterstitial stays null. showInterstitial and
        // onDestroy check for null, and neither listener path runs.
        if (validateAdUnitId(interstitialAdUnitId, MOPUB_AD_UNIT_INTERSTITIAL_ID_LENGTH)) {
            mopubInterstitial = new MoPubInterstitial(activity, interstitialAdUnitId);
            mopubInterstitial.setInterstitialAdListener(interstitialAdListener);
            loadMopubInterstitialAd();
        }
    }

    private static void loadMopubAd() {
        mopubView.loadAd();
    }

    private static void loadMopubInterstitialAd() {
        mopubInterstitial.load();
    }

    private static boolean validateAdUnitId(String adUnitId, int requiredValueLength) {
        // Only the exact length is checked. An empty string (length 0) fails, and so does a
        // 31-character id.
        boolean result = adUnitId != null && adUnitId.length() == requiredValueLength;
        WLogging.debug("result = " + result);
        return result;
    }

    private static String getRequiredStringMetaDataFromManifest(String metaName, int requiredValueLength) {
        WLogging.debug();
        String metaDataValue = null;
        try {
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Bundle.getString returns null for an absent key, which the null branch below turns
            // into an exception.
            metaDataValue = bundle.getString(metaName);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            WLogging.err("Metadata doesn't exist. Check your manifest for contains metadata with name = " + metaName);
            throw new IllegalStateException("Check your manifest for contains metadata with name = " + metaName);
        }
        // The checks run in order: null, then empty, then length. Each one logs and throws a
        // different exception type, so a caller can tell the failures apart.
        if (metaDataValue == null) {
            WLogging.err("Metadata = null!!! Check your manifest for contains metadata with name = " + metaName);
            throw new NullPointerException("Metadata = null!!! Check your manifest for contains metadata with name = " + metaName);
        } else if (metaDataValue.equals("")) {
            WLogging.err("metadata value is empty, check your android manifest");
            throw new IllegalArgumentException("metadata value is empty, check your android manifest");
        } else if (metaDataValue.length() != requiredValueLength) {
            WLogging.err("metadata value has incorrect length, check your android manifest");
            throw new IllegalArgumentException("metadata value has incorrect length, check your android manifest");
        } else {
            WLogging.debug("Correct metadata value received from manifest");
        }
        WLogging.debug("Meta data value = " + metaDataValue + "\n" + " length = " + metaDataValue.length());
        return metaDataValue;
    }

    /**
     * Never throws for a bad value. It logs and returns the value, or "" when the value is absent.
     * The caller decides through validateAdUnitId whether to use it.
     */
    private static String getOptionalStringMetaDataFromManifest(String metaName, int valueLength) {
        WLogging.debug();
        // Stays "" only if the package lookup fails. Otherwise it is replaced by whatever
        // getString returns, possibly null.
        String metaDataValue = "";
        try {
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            metaDataValue = bundle.getString(metaName);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            WLogging.warn("Check your manifest for contains metadata with name = " + metaName);
        }
        if (metaDataValue == null) {
            WLogging.err("Metadata = null!!! Check your manifest for contains metadata with name = " + metaName);
            // Null is normalised to "" so the caller always gets a non-null string, which
            // validateAdUnitId then rejects.
            metaDataValue = "";
        } else {
            if (metaDataValue.equals("")) {
                WLogging.warn("metaData value is empty string!!!!!, is it correct???");
            } else if (metaDataValue.length() != valueLength) {
                WLogging.warn("metadata value has incorrect length, check your android manifest");
            } else {
                WLogging.debug("Correct metadata value received from manifest");
            }
            WLogging.debug("Meta data value = " + metaDataValue + "\n" + " length = " + metaDataValue.length());
        }
        return metaDataValue;
    }

    public static void onStart(Activity activity) {
        WLogging.debug();
        // Paired with onUnbind in onStop, so usage tracking is bound only while the activity is
        // started.
        Usage.onBind(activity);
    }

    public static void onResume(Activity activity) {
        WLogging.debug();
    }

    public static void onPause(Activity activity) {
        WLogging.debug();
    }

    public static void onStop(Activity activity) {
        WLogging.debug();
        Usage.onUnbind(activity);
    }

    public static void onDestroy(Activity activity) {
        WLogging.debug();
        // Both checks are needed: onDestroy can run when no interstitial was created because its
        // id was invalid.
        if (mopubView != null)
            mopubView.destroy();
        if (mopubInterstitial != null)
            mopubInterstitial.destroy();
        // Neither the cooldown nor a pending retry outlives the activity; the next onCreate starts a
        // new cooldown. The retry task clears timer itself, hence the local copy.
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }
        Timer retryTimer = timer;
        if (retryTimer != null) {
            retryTimer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    public static void onBackPressed(Activity activity) {
        WLogging.debug();
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        WLogging.debug();
    }

    /**
     * Handles both interstitial show requests and scene events from the event system. Every show
     * path goes through showInterstitial, so the cooldown applies to all of them.
     */
    private static class WrapperListener implements ShowInterstitialListener, UnityAppListener {

        @Override
        public void showInterstitial() {
            WLogging.debug();
            // All three must hold: the cooldown has elapsed, an interstitial exists, and it has
            // finished loading. Otherwise the request is dropped, not queued.
            if (isInterstitialCanShow && mopubInterstitial != null && mopubInterstitial.isReady()) {
                // Cleared before show, so further events during the same cooldown period are
                // ignored even if show fails.
                isInterstitialCanShow = false;
                mopubInterstitial.show();
            }
        }

        @Override
        public void onNewSceneEvent() {
            WLogging.debug();
            showInterstitial();
        }

        @Override
        public void onPauseSceneEvent() {
            WLogging.debug();
            showInterstitial();
        }

        @Override
        public void onResumeSceneEvent() {
            // Resuming a scene does not try to show, unlike new-scene, pause and inactive events.
            WLogging.debug();
        }

        @Override
        public void onApplicationInactiveEvent() {
            WLogging.debug();
            showInterstitial();
        }
    }
}
