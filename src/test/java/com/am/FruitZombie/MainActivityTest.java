/*
 * Three Robolectric tests of MainActivity started from its launcher intent: where the banner sits
 * and that every lifecycle hook reaches the wrapper; how a bad banner id or a missing interstitial
 * id in the manifest meta-data changes setup; and that one start and stop give one usage report at
 * a local stat collector. Results are read from the view tree, the wrapper's log and, by
 * reflection, the wrapper's static interstitial field.
 */
package com.am.FruitZombie;

import static com.am.FruitZombie.GameRun.fromLauncher;
import static com.am.FruitZombie.GameRun.wrapperLogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.am.wrapper.Wrapper;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import statcollector.StatCollector;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Manifest meta-data keys the wrapper reads its ad unit ids from.
     */
    private static final String BANNER_ID = "com.am.mopub.standartAdUnitId";
    private static final String INTERSTITIAL_ID = "com.am.mopub.interstitialAdUnitId";

    @Test
    public void launcherStartsTheGameWithTheBannerOverItAndEveryHookReachesTheWrapper() throws Exception {
        ActivityController<MainActivity> controller = fromLauncher().setup();
        MainActivity activity = controller.get();

        ViewGroup screen = activity.findViewById(android.R.id.content);
        MoPubView banner = findBanner(screen);
        ViewGroup adArea = (ViewGroup) banner.getParent();
        // The banner's parent is the ad area, and that area is a direct child of the content view,
        // not nested in the game's screen.
        assertSame(screen, adArea.getParent());
        // Both views were laid out with a real width, so the game screen and the banner
        // placeholder are visible.
        assertTrue(screen.getChildAt(0).getWidth() > 0);
        assertTrue(banner.getChildAt(0).getWidth() > 0);
        // Bottom edges meet, and equal side margins mean the area is centred: a 480 px screen with
        // a 320 px area gives left 80 and right 400, and 480 - 400 = 80.
        assertEquals(screen.getHeight(), adArea.getBottom());
        assertEquals(screen.getWidth() - adArea.getRight(), adArea.getLeft());
        assertEquals(1, wrapperLogs("onBannerLoaded"));
        assertEquals(1, wrapperLogs("onInterstitialLoaded"));

        // Copies the current configuration and flips only the orientation.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // Same instance after the change: the activity handles the rotation itself through
        // onConfigurationChanged instead of being recreated.
        assertSame(activity, controller.get());
        activity.onBackPressed();
        controller.pause().stop().destroy();

        // Each hook must be logged exactly once as "Wrapper.<hook>", the class-and-method prefix
        // WLogging adds.
        for (String hook : new String[] {"onCreate", "onStart", "onResume", "onConfigurationChanged",
                "onBackPressed", "onPause", "onStop", "onDestroy"}) {
            assertEquals(hook, 1, wrapperLogs("Wrapper." + hook));
        }
        // After destroy the banner holds no placeholder and the interstitial is no longer ready,
        // both done by the stubs' destroy methods.
        assertEquals(0, banner.getChildCount());
        // A static field, so it is read with a null instance after forcing access.
        Field interstitial = Wrapper.class.getDeclaredField("mopubInterstitial");
        interstitial.setAccessible(true);
        assertFalse(((MoPubInterstitial) interstitial.get(null)).isReady());
    }

    @Test
    public void aBadBannerIdStopsOnCreateBeforeAnyAdAndAMissingInterstitialIdOnlyLeavesItOut() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's package info is mutable, so changing its meta-data before building the
        // activity changes what onCreate reads.
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        String bannerId = metaData.getString(BANNER_ID);

        // One character short: setup throws an IllegalArgumentException mentioning the length.
        metaData.putString(BANNER_ID, bannerId.substring(1));
        ActivityController<MainActivity> wrongLength = fromLauncher();
        assertTrue(assertThrows(IllegalArgumentException.class, wrongLength::setup).getMessage().contains("incorrect length"));
        // The exception ends onCreate before any banner reaches the screen.
        assertNull(findBanner(wrongLength.get().findViewById(android.R.id.content)));

        metaData.putString(BANNER_ID, "");
        ActivityController<MainActivity> empty = fromLauncher();
        assertTrue(assertThrows(IllegalArgumentException.class, empty::setup).getMessage().contains("empty"));
        assertNull(findBanner(empty.get().findViewById(android.R.id.content)));
        // Neither failing setup got as far as the interstitial: no interstitial callback is
        // logged.
        assertEquals(0, wrapperLogs("onInterstitial"));

        metaData.putString(BANNER_ID, bannerId);
        // Valid banner id with no interstitial id: setup succeeds and the banner loads, but no
        // interstitial callback is logged.
        metaData.remove(INTERSTITIAL_ID);
        fromLauncher().setup();
        assertEquals(1, wrapperLogs("onBannerLoaded"));
        assertEquals(0, wrapperLogs("onInterstitial"));
    }

    @Test
    public void startAndStopReportOneUsageSessionToTheStatCollector() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 takes a free port; the collector prints each POST it gets as "path body" into
        // received.
        StatCollector collector = StatCollector.start(0, new PrintStream(received, true, "UTF-8"));
        // Only HTTPS is sent through the collector: a report over plain HTTP never reaches it.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(collector.port()));
        SSLSocketFactory systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaced so the app's HTTPS connection trusts the collector's certificate; restored in
        // the finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(collector.clientSocketFactory());
        try {
            ActivityController<MainActivity> controller = fromLauncher().setup();
            // Moves the shadow clock, which elapsedRealtime follows, on by the 7 s the report
            // should carry.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
            controller.pause().stop();

            // The report is sent from a background thread, so the output is polled for up to 10 s.
            long deadline = System.currentTimeMillis() + 10000;
            while (received.size() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // One line per received POST, so exactly one line means exactly one session was
            // reported.
            String[] reports = received.toString(StandardCharsets.UTF_8).trim().split("\n");
            assertEquals(1, reports.length);
            assertTrue(reports[0], reports[0].startsWith("/usage {"));
            JSONObject report = new JSONObject(reports[0].substring("/usage ".length()));
            assertEquals("com.am.FruitZombie", report.getString("package"));
            // 7000 ms divided by 1000 gives 7 whole seconds.
            assertEquals(7, report.getLong("session_length"));
        } finally {
            // Restores the JVM-wide properties and socket factory so later tests in the same JVM
            // use normal HTTPS.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
            collector.stop();
        }
    }

    /**
     * Depth-first search of the view tree; returns the first MoPubView found, or null when there
     * is none.
     */
    private static MoPubView findBanner(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MoPubView) {
                return (MoPubView) child;
            }
            MoPubView inside = child instanceof ViewGroup ? findBanner((ViewGroup) child) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }
}
