/*
 * Each call builds a Throwable to walk the stack before logging, so every line costs a stack trace
 * even when its level is filtered out. Four levels map onto Log.v, d, w and e under the single tag
 * "Wrapper".
 */
package com.am.wrapper;

import android.util.Log;

/**
 * The wrapper's log. Every line starts with the class and method that logged it, so a bare debug()
 * says which hook or listener ran.
 */
public final class WLogging {

    private static final String TAG = "Wrapper";

    private WLogging() {
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void debug(String message) {
        Log.d(TAG, caller() + ": " + message);
    }

    public static void trace(String message) {
        Log.v(TAG, caller() + ": " + message);
    }

    public static void warn(String message) {
        Log.w(TAG, caller() + ": " + message);
    }

    public static void err(String message) {
        Log.e(TAG, caller() + ": " + message);
    }

    // [0] is this method, [1] the WLogging method that called it, [2] the code that logged.
    private static String caller() {
        // Only right when caller() is called straight from a public WLogging method; calling it
        // from a deeper helper, or logging through a method that wraps WLogging, shifts the frames
        // and names the wrong code.
        StackTraceElement element = new Throwable().getStackTrace()[2];
        String className = element.getClassName();
        // The simple class name keeps any nested part, e.g. com.am.wrapper.Wrapper in onCreate
        // gives "Wrapper.onCreate", and an anonymous class gives "Wrapper$1.run".
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
