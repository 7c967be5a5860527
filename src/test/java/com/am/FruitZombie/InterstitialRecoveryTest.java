/*
 * Starts with no active network so interstitial loads fail, then checks on the wall clock when the
 * wrapper retries, restores the network to see a later load succeed, and checks that dismissing a
 * shown interstitial loads the next one. Time passes with real sleeps and posted work runs only
 * when idleAt idles the main looper.
 */
package com.am.FruitZombie;

import static com.am.FruitZombie.GameRun.awaitWrapperLogs;
import static com.am.FruitZombie.GameRun.fromLauncher;
import static com.am.FruitZombie.GameRun.wrapperLogs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.am.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs in a JVM of its own (see the pom), so the 30 s cooldown starts with this test. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialRecoveryTest {

    @Test
    public void aFailedLoadIsRetriedOnce10sLaterAndADismissedInterstitialLoadsTheNext() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // Kept to restore later; a null active network makes the stub's load fail with
        // NO_CONNECTION.
        connectivity.setActiveNetworkInfo(null);

        fromLauncher().create();
        long start = System.currentTimeMillis();
        // Two creates give two immediate failures, yet only one retry follows at 10 s, so the
        // second failure schedules none of its own while one is pending.
        fromLauncher().create(); // a second failure while the first one's retry is pending
        assertEquals(2, failures());

        // Half a second either side of the 10 s mark: no retry before it, exactly one after.
        idleAt(start + 9500);
        assertEquals(2, failures());
        idleAt(start + 10500);
        assertEquals(3, failures());

        // With the network back, a load happens between 15 s and 22 s and succeeds: failures stay
        // at 3 and loaded rises to 1.
        connectivity.setActiveNetworkInfo(network);
        idleAt(start + 15000);
        assertEquals(3, failures());
        assertEquals(0, wrapperLogs("onInterstitialLoaded"));
        idleAt(start + 22000);
        assertEquals(3, failures());
        assertEquals(1, wrapperLogs("onInterstitialLoaded"));

        // A show is allowed only after the cooldown tick, so wait for it before the event.
        awaitWrapperLogs("InterstitialCanShow", 1, 15000);
        Event.showInterstitial();
        assertEquals(1, wrapperLogs("onInterstitialShown"));
        ShadowDialog.getLatestDialog().dismiss();
        // Idling runs the dismissal handling: the wrapper logs onInterstitialDismissed and loads
        // again, which succeeds at once in the stub, giving a second onInterstitialLoaded.
        ShadowLooper.idleMainLooper();
        assertEquals(1, wrapperLogs("onInterstitialDismissed"));
        assertEquals(2, wrapperLogs("onInterstitialLoaded"));
    }

    private static long failures() {
        return wrapperLogs("onInterstitialFailed");
    }

    private static void idleAt(long time) throws InterruptedException {
        // Sleeps until the given wall-clock time, never a negative amount, then runs everything
        // due on the main looper.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
    }
}
