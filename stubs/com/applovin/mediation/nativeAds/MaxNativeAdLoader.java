// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): it serves a plain house
// ad for any ad unit id, answering later on the main thread as an ad server would. It earns
// nothing, so revenue is exactly 0. See README.md.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxNativeAdLoader {
    /** The code that a load with no ad unit id fails with. */
    static final int INVALID_AD_UNIT_ID = -1;

    private static int servedCount;

    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<MaxAd, MaxNativeAdView> shownIn = new HashMap<>();
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd(final MaxNativeAdView view) {
        final long requestedAt = SystemClock.elapsedRealtime();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (nativeAdListener != null) {
                        nativeAdListener.onNativeAdLoadFailed(adUnitId,
                                new MaxError(INVALID_AD_UNIT_ID, "No ad unit id was given"));
                    }
                    return;
                }
                final MaxAd ad = new MaxAd("house", "creative-" + (++servedCount), adUnitId, 0.0,
                        "exact", SystemClock.elapsedRealtime() - requestedAt);
                view.getTitleTextView().setText(adUnitId);
                Button cta = view.getCallToActionButton();
                cta.setOnClickListener(v -> {
                    if (nativeAdListener != null) nativeAdListener.onNativeAdClicked(ad);
                });
                shownIn.put(ad, view);
                if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(view, ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    /** Takes the ad back: its view no longer reports clicks. */
    public void destroy(MaxAd ad) {
        MaxNativeAdView view = shownIn.remove(ad);
        if (view != null) {
            view.getCallToActionButton().setOnClickListener(null);
        }
    }
}
