/*
 * Receives the game's scene and application-state events, relayed by Event's static methods.
 */
package com.am.events;

public interface UnityAppListener {
    void onNewSceneEvent();

    void onPauseSceneEvent();

    void onResumeSceneEvent();

    void onApplicationInactiveEvent();
}
