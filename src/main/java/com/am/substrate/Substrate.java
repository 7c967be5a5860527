/*
 * Creates the ad area on the first getAdViewGroup call and keeps it, so the activity's content
 * view group gets it added once per Substrate; later calls return the same FrameLayout.
 */
package com.am.substrate;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Lays an ad area over the game's screen: at the bottom, centred across, as large as its ads.
 */
public class Substrate {

    private final Activity activity;
    private ViewGroup adViewGroup;

    public Substrate(Activity activity) {
        this.activity = activity;
    }

    /** The view group that holds what the game's activity set as its content. */
    public ViewGroup getScreenViewGroup() {
        return activity.findViewById(android.R.id.content);
    }

    public ViewGroup getAdViewGroup() {
        if (adViewGroup == null) {
            adViewGroup = new FrameLayout(activity);
            // Added after the game's content, so it is drawn above it; the FrameLayout gravity
            // pins it bottom centre and WRAP_CONTENT makes it only as big as what is put into it.
            getScreenViewGroup().addView(adViewGroup, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        return adViewGroup;
    }
}
