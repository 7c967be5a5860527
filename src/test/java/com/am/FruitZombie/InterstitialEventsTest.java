/*
 * Checks that each of the four game events shows a ready interstitial only after the wrapper has
 * logged InterstitialCanShow, and that the same event again in that tick shows nothing. After each
 * show the placeholder dialog is dismissed and the main looper idled so the dismissal is handled
 * before waiting for the next tick.
 */
package com.am.FruitZombie;

import static com.am.FruitZombie.GameRun.awaitWrapperLogs;
import static com.am.FruitZombie.GameRun.fromLauncher;
import static com.am.FruitZombie.GameRun.wrapperLogs;
import static org.junit.Assert.assertEquals;

import com.am.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs in a JVM of its own (see the pom), so the 30 s cooldown starts with this test. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialEventsTest {

    /**
     * Longer than the 30 s cooldown, leaving 5 s of slack per tick.
     */
    private static final long TICK_WAIT = 35000;

    @Test
    public void gameEventsShowTheReadyInterstitialOncePerCooldownTick() throws Exception {
        fromLauncher().setup();
        Event.onNewSceneEvent();
        assertEquals(0, shown());

        awaitWrapperLogs("InterstitialCanShow", 1, TICK_WAIT);
        // A resume event shows nothing even when a show is allowed; the new-scene event right
        // after it does.
        Event.onResumeSceneEvent();
        assertEquals(0, shown());
        Event.onNewSceneEvent();
        assertEquals(1, shown());
        Event.onNewSceneEvent();
        assertEquals(1, shown());

        // Each event runs twice per tick and the count rises by one, so only the first call in a
        // tick shows.
        Runnable[] laterEvents = {Event::onPauseSceneEvent, Event::onApplicationInactiveEvent, Event::showInterstitial};
        for (int i = 0; i < laterEvents.length; i++) {
            // Closing the dialog makes the stub report the dismissal; idling the looper runs the
            // main-thread work that follows it.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
            // The tick for i + 2 shows, one more InterstitialCanShow than shows so far.
            awaitWrapperLogs("InterstitialCanShow", i + 2, TICK_WAIT);
            laterEvents[i].run();
            laterEvents[i].run();
            assertEquals(i + 2, shown());
        }
    }

    private static long shown() {
        return wrapperLogs("onInterstitialShown");
    }
}
