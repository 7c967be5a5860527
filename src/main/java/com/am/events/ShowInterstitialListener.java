/*
 * Receives the game's request to show an interstitial, relayed by Event.showInterstitial.
 */
package com.am.events;

public interface ShowInterstitialListener {
    void showInterstitial();
}
