/*
 * Shared test helpers: they build MainActivity from the launcher intent the package manager
 * resolves, and count the lines Robolectric's ShadowLog captured under the tag "Wrapper". Tests
 * drive the activity through the returned controller and then check what the wrapper logged,
 * waiting on the real clock where a log line comes later.
 */
package com.am.FruitZombie;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as a launcher would, and reads the wrapper's log. */
final class GameRun {

    private GameRun() {
    }

    /** The activity the launcher intent resolves to, not yet created. */
    static ActivityController<MainActivity> fromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails at once if the launcher entry is not MainActivity, so every test runs the activity
        // a user would start.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch);
    }

    /** How many of the wrapper's log lines in this test contain the fragment. */
    static long wrapperLogs(String fragment) {
        // Counts messages, not occurrences, and matches by substring, so "onInterstitial" counts
        // every interstitial callback.
        return ShadowLog.getLogsForTag("Wrapper").stream().filter(item -> item.msg.contains(fragment)).count();
    }

    /** Waits, with a real clock, until the wrapper has logged the fragment at least count times. */
    static void awaitWrapperLogs(String fragment, long count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Stops as soon as count is reached; at the deadline it falls through to the assertion,
        // which also fails if the count overshot.
        while (wrapperLogs(fragment) < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(count, wrapperLogs(fragment));
    }
}
