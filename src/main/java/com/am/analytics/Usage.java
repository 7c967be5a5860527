/*
 * Times one usage session with the elapsed-realtime clock and, on unbind, posts the package name,
 * the device's Android ID and the session's whole seconds as one JSON object to
 * ITGeneral.STAT_USAGE_URL. Both calls share one static start time, so only one session is timed
 * at a time: a second onBind restarts the clock, and an onUnbind with no pending start sends
 * nothing. The report is built on the calling thread and posted from a new thread, so onUnbind
 * returns before the network work starts.
 */
package com.am.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.am.adlib.ITGeneral;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reports usage sessions to the stat collector: a session runs from onBind to onUnbind.
 */
public final class Usage {

    private static final String TAG = "Usage";
    private static final long NO_SESSION = -1;

    /**
     * NO_SESSION between sessions; elapsedRealtime counts up from boot and is never negative, so
     * -1 cannot clash with a real start time.
     */
    private static long sessionStart = NO_SESSION;

    private Usage() {
    }

    public static void onBind(Context context) {
        // Overwrites any start still pending, so only the latest bind is measured.
        sessionStart = SystemClock.elapsedRealtime();
    }

    /** Sends the session once, off the main thread; a failed send is logged and dropped. */
    public static void onUnbind(Context context) {
        if (sessionStart == NO_SESSION) {
            return;
        }
        // Integer division truncates, e.g. 7900 ms gives 7. elapsedRealtime keeps counting in deep
        // sleep, so time the device slept is part of the session.
        long seconds = (SystemClock.elapsedRealtime() - sessionStart) / 1000;
        // Cleared before the report is built, so even a JSON failure ends the session and a
        // repeated onUnbind sends nothing.
        sessionStart = NO_SESSION;
        final String report;
        try {
            JSONObject json = new JSONObject();
            json.put("package", context.getPackageName());
            json.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("session_length", seconds);
            // Only this finished string crosses to the sender thread; the context is read here.
            report = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't build the usage report.", e);
            return;
        }
        new Thread("usageReport") {
            @Override
            public void run() {
                send(report);
            }
        }.start();
    }

    private static void send(String report) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ITGeneral.STAT_USAGE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.getBytes(StandardCharsets.UTF_8));
            }
            // Any response code, an error status included, is only logged: nothing is retried and
            // the report is not kept.
            Log.d(TAG, "Usage sent: " + connection.getResponseCode() + " " + report);
        } catch (IOException e) {
            Log.w(TAG, "Couldn't send usage, dropped: " + report, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
