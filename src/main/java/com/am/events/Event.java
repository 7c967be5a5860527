/*
 * Keeps one listener object in two static fields, one per interface, and each static method
 * forwards to the matching field after a null check. The intersection bound on setAMListener makes
 * the caller pass a single object that implements both interfaces, so the two fields always hold
 * the same listener, and a later call replaces it in both.
 */
package com.am.events;

/**
 * Where the game (the engine's scripts, through static Java calls) reports its events. Each call
 * is handed to the listener that the wrapper set; before one is set, events are dropped.
 */
public final class Event {

    private static ShowInterstitialListener showInterstitialListener;
    private static UnityAppListener unityAppListener;

    private Event() {
    }

    /**
     * Passing null clears both fields, after which every event is dropped again.
     */
    public static <L extends ShowInterstitialListener & UnityAppListener> void setAMListener(L listener) {
        showInterstitialListener = listener;
        unityAppListener = listener;
    }

    public static void showInterstitial() {
        if (showInterstitialListener != null) {
            showInterstitialListener.showInterstitial();
        }
    }

    public static void onNewSceneEvent() {
        if (unityAppListener != null) {
            unityAppListener.onNewSceneEvent();
        }
    }

    public static void onPauseSceneEvent() {
        if (unityAppListener != null) {
            unityAppListener.onPauseSceneEvent();
        }
    }

    public static void onResumeSceneEvent() {
        if (unityAppListener != null) {
            unityAppListener.onResumeSceneEvent();
        }
    }

    public static void onApplicationInactiveEvent() {
        if (unityAppListener != null) {
            unityAppListener.onApplicationInactiveEvent();
        }
    }
}
