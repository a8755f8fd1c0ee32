// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): the binder's layout,
// inflated into this view. See README.md.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }

    public ViewGroup getMediaContentViewGroup() {
        return findViewById(binder.mediaContentViewGroupId);
    }

    public ImageView getIconImageView() {
        return findViewById(binder.iconImageViewId);
    }

    TextView getTitleTextView() {
        return findViewById(binder.titleTextViewId);
    }

    Button getCallToActionButton() {
        return findViewById(binder.callToActionButtonId);
    }
}
