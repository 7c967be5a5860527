/*
 * Part of the stand-in for the MoPub ad SDK (the ad service is not rebuilt here): what the stand-in
 * ads share, a network check in place of an ad request and a plain placeholder in place of an ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.TextView;

final class AdPlaceholder {

    private AdPlaceholder() {
    }

    static boolean isOnline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Decides every load here; with MoPub the outcome comes from its ad server.
        return network != null && network.isConnected();
    }

    /** One solid shape with the word "Ad" on it. */
    static TextView create(Context context, int color) {
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(color);
        return placeholder;
    }
}
