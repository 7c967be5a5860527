/*
 * Stand-in for the MoPub ad SDK's banner view (the ad service is not rebuilt here): no ads are
 * fetched. A load succeeds when the device has an active network connection and shows a plain
 * placeholder banner; without one it fails with NO_CONNECTION.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // No ads are requested, so the stand-in has no use for the id.
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener == null) {
            return;
        }
        // Reports before loadAd returns, unlike MoPub, whose loadAd calls back after a network ad
        // request.
        if (!AdPlaceholder.isOnline(getContext())) {
            listener.onBannerFailed(this, MoPubErrorCode.NO_CONNECTION);
            return;
        }
        removeAllViews();
        View placeholder = AdPlaceholder.create(getContext(), 0xFF1565C0);
        placeholder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBannerClicked(MoPubView.this);
                }
            }
        });
        float density = getResources().getDisplayMetrics().density;
        addView(placeholder, new LayoutParams((int) (BANNER_WIDTH_DP * density), (int) (BANNER_HEIGHT_DP * density)));
        listener.onBannerLoaded(this);
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
