/*
 * Shows one AppLovin MAX native ad per ad unit id as a full-screen overlay, with a countdown that
 * must run out before the ad can be closed, and reports each lifecycle step as a JSON string to a
 * registered callback. Loading creates or reuses a per-unit Entry and its loader, and the loader's
 * listener then fills loadedAd and preRenderedView. Showing moves that view into a new overlay on
 * the activity's content root and records shownAd. Destroying removes the overlay and hands the ad
 * back to the loader. Showing before the loaded callback has run sends a display failure instead.
 */
package com.zensaza.max;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for one native ad per ad unit id, and the one on screen while a newer one waits.
 * All view work runs on the main thread, while the ready check reads the map from any calling
 * thread.
 */
public final class NativeUnityPlugin {

    /**
     * Start value of the close countdown in seconds: the label reads 3s, 2s and 1s, one second
     * apart, and at 0 the close button replaces it.
     */
    private static final int COUNTDOWN_SECONDS = 3;

    /**
     * State for a single ad unit id, changed on the main thread by the public methods and by the
     * loader's callbacks.
     */
    private static final class Entry {
        final WeakReference<Activity> activityRef;
        /**
         * Created on the first load for the unit and reused for every later load; destroy calls
         * for this unit's ads go through it.
         */
        MaxNativeAdLoader loader;
        /**
         * Set only in onNativeAdLoaded and cleared in destroyNativeAd, so it is the field that
         * marks a finished load.
         */
        MaxAd loadedAd;
        /** The ad the overlay shows. It differs from loadedAd once a newer ad has loaded. */
        MaxAd shownAd;
        /**
         * Either the view paired with loadedAd, or a template view stored by a pending request
         * while no ad is loaded.
         */
        MaxNativeAdView preRenderedView;
        /**
         * Non-null while the ad is on screen; showNativeAd uses it to detect a second show without
         * a close in between.
         */
        FrameLayout overlay;
        TextView countDownLabel;
        ImageView closeBtn;
        /**
         * Seconds left before a close tap is accepted, counting from COUNTDOWN_SECONDS down to 0.
         */
        int countDownValue;
        /**
         * Kept so stopCountDown can cancel the pending tick.
         */
        Runnable countDownRunnable;

        Entry(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Keyed by ad unit id; no method here removes an entry, so a unit's loader lives for the rest
     * of the process.
     */
    private static final ConcurrentHashMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Posts the one-second countdown ticks on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> currentActivityRef;
    /**
     * While this is null, sendEvent drops every event without reporting it.
     */
    private static NativeBackgroundCallback backgroundCallback;

    public static void setBackgroundCallback(NativeBackgroundCallback callback) {
        backgroundCallback = callback;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivityRef = new WeakReference<>(activity);
    }

    /**
     * Reads the static currentActivity field of the Unity player class by reflection. If that
     * class or field is missing, or the value is null, it uses the activity passed to
     * setCurrentActivity, which may also be null.
     */
    private static Activity getCurrentActivity() {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field activityField = unityPlayerClass.getField("currentActivity");
            Activity activity = (Activity) activityField.get(null);
            if (activity != null) {
                return activity;
            }
        } catch (Exception ignored) {
            // fall through
        }

        if (currentActivityRef != null) {
            return currentActivityRef.get();
        }
        return null;
    }

    // ==================== Public API ====================

    public static void loadNativeAd(final String adUnitId) {
        Activity activity = getCurrentActivity();
        // With no activity the request is dropped and no event is sent.
        if (activity == null) return;

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // The map is filled inside the main-thread runnable, so the entry and its loader
                // are made on the main thread.
                Entry entry = ENTRIES.get(adUnitId);
                if (entry == null) {
                    entry = new Entry(activity);
                    ENTRIES.put(adUnitId, entry);
                }

                // The listeners capture this entry and the unit id, so the callbacks of later
                // loads update the same entry.
                if (entry.loader == null) {
                    entry.loader = new MaxNativeAdLoader(adUnitId, activity);
                    entry.loader.setNativeAdListener(new NativeListener(adUnitId, entry));
                    entry.loader.setRevenueListener(new RevenueListener(adUnitId));
                }

                // A new template view is made for every request. While no ad is loaded it is
                // stored before the load finishes, so a non-null preRenderedView alone does not
                // mean an ad is ready. A loaded ad keeps its view until the new one arrives.
                MaxNativeAdView view = createNativeAdView(activity);
                if (entry.loadedAd == null) {
                    entry.preRenderedView = view;
                }
                // When this runs on the main thread, runOnUiThread executes the whole block before
                // loadNativeAd returns; otherwise it runs later.
                entry.loader.loadAd(view);
            }
        });
    }

    /**
     * Callable from any thread; it reads the entry fields directly, without switching threads.
     */
    public static boolean isNativeAdReady(String adUnitId) {
        Entry entry = ENTRIES.get(adUnitId);
        // Both fields are needed because preRenderedView can be set as soon as a load is
        // requested, while loadedAd is set only in the loaded callback.
        return entry != null && entry.loadedAd != null && entry.preRenderedView != null;
    }

    public static void showNativeAd(final String adUnitId) {
        Activity activity = getCurrentActivity();
        if (activity == null) return;

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                Entry entry = ENTRIES.get(adUnitId);
                // The same two-field check as isNativeAdReady; failing it sends the display-failed
                // event with code -4205.
                if (entry == null || entry.loadedAd == null || entry.preRenderedView == null) {
                    sendDisplayFailed(adUnitId, -4205, "Native ad not ready");
                    return;
                }

                if (entry.overlay != null) {
                    // Without this, the old tick would keep decrementing countDownValue alongside
                    // the new countdown, so the label would drop by two each second.
                    stopCountDown(entry);
                    removeOverlay(activity, entry.overlay);
                    // an ad that a newer one has replaced leaves the screen for good
                    if (entry.shownAd != entry.loadedAd) {
                        entry.loader.destroy(entry.shownAd);
                    }
                    // detach the ad view from the previous overlay so it can be re-added
                    ViewGroup oldParent = (ViewGroup) entry.preRenderedView.getParent();
                    if (oldParent != null) {
                        oldParent.removeView(entry.preRenderedView);
                    }
                }

                // Dim full-screen layer that holds the ad container and the close area.
                FrameLayout overlay = new FrameLayout(activity);
                overlay.setBackgroundColor(0x99000000);
                overlay.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // Full width, wrapped height and centered, so the ad sits in the middle of the
                // screen whatever its height.
                FrameLayout adContainer = new FrameLayout(activity);
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                adContainer.setLayoutParams(containerParams);
                adContainer.addView(entry.preRenderedView);
                overlay.addView(adContainer);

                // The click listener is set on this padded area, not on the button, so the padding
                // widens the tap target. For example, 45 dp at density 2.0 gives a top margin of
                // 90 px.
                FrameLayout closeArea = new FrameLayout(activity);
                FrameLayout.LayoutParams closeAreaParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                closeAreaParams.gravity = Gravity.TOP | Gravity.END;
                closeAreaParams.topMargin = dp(activity, 45);
                closeArea.setLayoutParams(closeAreaParams);
                closeArea.setPadding(dp(activity, 11), dp(activity, 6),
                        dp(activity, 11), dp(activity, 15));

                TextView countDownLabel = new TextView(activity);
                countDownLabel.setTextColor(activity.getResources().getColor(R.color.color_062f8b));
                countDownLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                countDownLabel.setGravity(Gravity.CENTER);
                countDownLabel.setIncludeFontPadding(false);
                countDownLabel.setPadding(dp(activity, 10), dp(activity, 2),
                        dp(activity, 10), dp(activity, 2));
                GradientDrawable countDownBg = new GradientDrawable();
                countDownBg.setCornerRadius(dp(activity, 27));
                countDownBg.setColor(Color.WHITE);
                countDownLabel.setBackground(countDownBg);

                ImageView closeBtn = new ImageView(activity);
                closeBtn.setImageResource(R.drawable.adc_ad_close);
                // Hidden until the countdown reaches 0; updateCountDownUI swaps the label and the
                // button from then on.
                closeBtn.setVisibility(View.GONE);

                // Both children sit at the same top-left spot of the area, and only one of them is
                // visible at a time.
                closeArea.addView(closeBtn);
                closeArea.addView(countDownLabel);
                overlay.addView(closeArea);

                closeArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry is looked up again at tap time, so taps arriving while the
                        // countdown is above 0 are ignored.
                        Entry e = ENTRIES.get(adUnitId);
                        if (e != null && e.countDownValue <= 0) {
                            destroyNativeAd(adUnitId);
                        }
                    }
                });

                ViewGroup root = activity.findViewById(android.R.id.content);
                root.addView(overlay);

                // These references let updateCountDownUI, destroyNativeAd and the next
                // showNativeAd find this overlay.
                entry.overlay = overlay;
                entry.shownAd = entry.loadedAd;
                entry.countDownLabel = countDownLabel;
                entry.closeBtn = closeBtn;

                startCountDown(adUnitId, entry);
                // loadedAd and shownAd are the same object at this point.
                sendDisplayed(adUnitId, entry.loadedAd);
            }
        });
    }

    /**
     * Trace: the value is set to 3 and the label shows 3s. Ticks at 1, 2 and 3 seconds bring it to
     * 2, 1 and 0, and the last tick shows the close button.
     */
    private static void startCountDown(final String adUnitId, final Entry entry) {
        entry.countDownValue = COUNTDOWN_SECONDS;
        updateCountDownUI(entry);

        entry.countDownRunnable = new Runnable() {
            @Override
            public void run() {
                // At 0 the runnable does not post itself again, so the countdown ends on its own.
                if (entry.countDownValue > 0) {
                    entry.countDownValue--;
                    updateCountDownUI(entry);
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };
        mainHandler.postDelayed(entry.countDownRunnable, 1000);
    }

    private static void updateCountDownUI(Entry entry) {
        // Guards against ticks after destroyNativeAd has cleared the label and the button.
        if (entry.countDownLabel == null || entry.closeBtn == null) return;
        if (entry.countDownValue > 0) {
            entry.countDownLabel.setVisibility(View.VISIBLE);
            entry.closeBtn.setVisibility(View.GONE);
            entry.countDownLabel.setText(entry.countDownValue + "s");
        } else {
            entry.countDownLabel.setVisibility(View.GONE);
            entry.closeBtn.setVisibility(View.VISIBLE);
        }
    }

    private static void stopCountDown(Entry entry) {
        if (entry != null && entry.countDownRunnable != null) {
            // Only the pending post is removed; countDownValue keeps its value until the next
            // startCountDown.
            mainHandler.removeCallbacks(entry.countDownRunnable);
            entry.countDownRunnable = null;
        }
    }

    /**
     * Also called by a close tap once the countdown is over. If no activity is found, nothing
     * happens and no hidden event is sent.
     */
    public static void destroyNativeAd(final String adUnitId) {
        Activity activity = getCurrentActivity();
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                Entry entry = ENTRIES.get(adUnitId);
                if (entry == null) return;

                stopCountDown(entry);

                if (entry.overlay != null) {
                    removeOverlay(activity, entry.overlay);
                    entry.overlay = null;
                }

                // The shown ad, else the loaded one, is handed back to the loader before the
                // references are cleared. After that, isNativeAdReady reports false until the
                // next load, unless a newer ad loaded while the shown one was on screen.
                MaxAd ad = entry.shownAd != null ? entry.shownAd : entry.loadedAd;
                if (entry.loader != null && ad != null) {
                    entry.loader.destroy(ad);
                }
                // When the shown ad is an older one, the newer loadedAd and its view are kept, so
                // isNativeAdReady stays true.
                if (ad == entry.loadedAd) {
                    entry.loadedAd = null;
                    entry.preRenderedView = null;
                }
                entry.shownAd = null;
                entry.countDownLabel = null;
                entry.closeBtn = null;
                // Sent whenever an entry exists, even if no overlay was on screen.
                sendHidden(adUnitId);
            }
        });
    }

    // ==================== Helpers ====================

    private static MaxNativeAdView createNativeAdView(Activity activity) {
        // Maps the ids in the template layout to the ad's title, body, icon, media, options and
        // call-to-action slots.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.hb_max_native_template)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build();

        MaxNativeAdView nativeAdView = new MaxNativeAdView(binder, activity);
        // setViewRoundCorner skips null views, so a template without media_bg still works.
        setViewRoundCorner(nativeAdView.findViewById(R.id.media_bg), dp(activity, 5));
        setViewRoundCorner(nativeAdView.getMediaContentViewGroup(), dp(activity, 5));
        setViewRoundCorner(nativeAdView.getIconImageView(), dp(activity, 10));
        return nativeAdView;
    }

    /**
     * The outline is computed from the view's size each time it is queried, so the radius fits the
     * final laid-out bounds.
     */
    private static void setViewRoundCorner(View view, float radius) {
        if (view == null) return;
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
    }

    /**
     * Runs the task inline when already on the main thread and posts it otherwise; with a null
     * activity the task is dropped.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    private static int dp(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // The cast truncates: 5 dp at density 2.75 is 13.75, which becomes 13 px.
        return (int) (dp * density);
    }

    private static void removeOverlay(Activity activity, FrameLayout overlay) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.removeView(overlay);
    }

    // ==================== Callbacks ====================

    private static final class RevenueListener implements MaxAdRevenueListener {
        /**
         * Fixed at construction because the revenue callback receives only the ad.
         */
        private final String adUnitId;

        RevenueListener(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            sendRevenue(adUnitId, ad);
        }
    }

    private static final class NativeListener extends MaxNativeAdListener {
        private final String adUnitId;
        /**
         * The entry this listener writes into; it is the same object held in ENTRIES for the unit.
         */
        private final Entry entry;

        NativeListener(String adUnitId, Entry entry) {
            this.adUnitId = adUnitId;
            this.entry = entry;
        }

        @Override
        public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
            // The previously loaded ad is destroyed before being replaced, unless it is on screen,
            // where closing or the next show destroys it.
            if (entry.loadedAd != null && entry.loadedAd != entry.shownAd && entry.loader != null) {
                entry.loader.destroy(entry.loadedAd);
            }
            // The delivered view replaces whatever template view was stored for this unit.
            entry.loadedAd = ad;
            entry.preRenderedView = nativeAdView;
            sendLoaded(adUnitId, ad);
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitIdValue, MaxError error) {
            // Reports the id given by the callback, not the one held by this listener.
            sendLoadFailed(adUnitIdValue, error);
        }

        @Override
        public void onNativeAdClicked(MaxAd ad) {
            sendClicked(adUnitId, ad);
        }
    }

    /**
     * Every event goes through here as one JSON string.
     */
    private static void sendEvent(JSONObject json) {
        if (backgroundCallback == null) return;
        backgroundCallback.onEvent(json.toString());
    }

    /**
     * Each send method swallows JSONException, so a failed build skips the event without any
     * report.
     */
    private static void sendLoaded(String adUnitId, MaxAd ad) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdLoadedEvent");
            json.put("adUnitId", adUnitId);
            json.put("adFormat", "NATIVE");
            json.put("networkName", ad.getNetworkName());
            json.put("creativeId", ad.getCreativeId());
            json.put("placement", ad.getPlacement());
            json.put("networkPlacement", ad.getNetworkPlacement());
            json.put("revenue", ad.getRevenue());
            json.put("revenuePrecision", ad.getRevenuePrecision());
            json.put("latencyMillis", ad.getRequestLatencyMillis());
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }

    private static void sendLoadFailed(String adUnitId, MaxError error) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdLoadFailedEvent");
            json.put("adUnitId", adUnitId);
            json.put("errorCode", error.getCode());
            json.put("errorMessage", error.getMessage());
            // Always 0 here, unlike the loaded event, which reports the ad's request latency.
            json.put("latencyMillis", 0);
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }

    private static void sendDisplayed(String adUnitId, MaxAd ad) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdDisplayedEvent");
            json.put("adUnitId", adUnitId);
            json.put("adFormat", "NATIVE");
            json.put("networkName", ad.getNetworkName());
            json.put("creativeId", ad.getCreativeId());
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }

    private static void sendHidden(String adUnitId) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdHiddenEvent");
            json.put("adUnitId", adUnitId);
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Used only for the not-ready case in showNativeAd.
     */
    private static void sendDisplayFailed(String adUnitId, int errorCode, String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdFailedToDisplayEvent");
            json.put("adUnitId", adUnitId);
            json.put("errorCode", errorCode);
            json.put("errorMessage", errorMessage);
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }

    private static void sendClicked(String adUnitId, MaxAd ad) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdClickedEvent");
            json.put("adUnitId", adUnitId);
            json.put("adFormat", "NATIVE");
            json.put("networkName", ad.getNetworkName());
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Revenue and precision come from the ad passed to onAdRevenuePaid.
     */
    private static void sendRevenue(String adUnitId, MaxAd ad) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "OnNativeAdRevenuePaidEvent");
            json.put("adUnitId", adUnitId);
            json.put("revenue", ad.getRevenue());
            json.put("revenuePrecision", ad.getRevenuePrecision());
            json.put("networkName", ad.getNetworkName());
            json.put("creativeId", ad.getCreativeId());
            sendEvent(json);
        } catch (JSONException ignored) {
        }
    }
}
