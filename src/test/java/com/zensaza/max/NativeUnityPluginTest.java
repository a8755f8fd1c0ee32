/*
 * Tests NativeUnityPlugin's native-ad flow against the stub MAX loader. Each event reaches the
 * game as JSON whose "name" field names the event, and setUp collects these in order. A load posts
 * to the main looper and emits loaded and then revenue. A show adds a dimmed overlay as the last
 * child of the content root. The overlay can be closed only after a three-second countdown, and
 * destroy closes it at once. The plugin keeps static state, so setUp points it at a fresh activity
 * and event list, and each test uses its own ad unit ids.
 */
package com.zensaza.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUnityPluginTest {
    /**
     * This list holds every JSON string the plugin sends, oldest first.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin adds its overlays to this activity's content view.
        NativeUnityPlugin.setCurrentActivity(activity);
        NativeUnityPlugin.setBackgroundCallback(events::add);
    }

    private JSONObject lastEvent(String name) throws Exception {
        assertFalse("no event", events.isEmpty());
        // Only the newest event is checked, so its name must match what the last call should have
        // sent.
        JSONObject event = new JSONObject(events.get(events.size() - 1));
        assertEquals(name, event.getString("name"));
        return event;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Loads and shows the ad; returns the overlay, the last view on the content root. */
    private ViewGroup loadAndShow(String adUnitId) {
        NativeUnityPlugin.loadNativeAd(adUnitId);
        // Idling runs the stub's posted load, so the ad is ready before showNativeAd.
        shadowOf(Looper.getMainLooper()).idle();
        NativeUnityPlugin.showNativeAd(adUnitId);
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The overlay is added last, so it is the content root's final child.
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void loadSendsLoadedAndRevenueAndMakesTheAdReady() throws Exception {
        NativeUnityPlugin.loadNativeAd("unit-load");
        // The load has only been posted, so the ad is not ready until the looper runs it.
        assertFalse(NativeUnityPlugin.isNativeAdReady("unit-load"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stub calls onNativeAdLoaded before onAdRevenuePaid, so loaded is the first event and
        // revenue is the last.
        assertEquals("OnNativeAdLoadedEvent", new JSONObject(events.get(0)).getString("name"));
        assertEquals("unit-load", lastEvent("OnNativeAdRevenuePaidEvent").getString("adUnitId"));
        assertTrue(NativeUnityPlugin.isNativeAdReady("unit-load"));

        // An empty ad unit id makes the stub fail its load, and the plugin passes on a negative
        // error code and marks nothing ready.
        NativeUnityPlugin.loadNativeAd("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastEvent("OnNativeAdLoadFailedEvent").getInt("errorCode") < 0);
        assertFalse(NativeUnityPlugin.isNativeAdReady(""));
    }

    @Test
    public void showPutsTheAdInADimmedOverlayAndCountsDownToTheCloseButton() throws Exception {
        ViewGroup overlay = loadAndShow("unit-show");
        lastEvent("OnNativeAdDisplayedEvent");
        // The alpha byte 0x99 is 153 of 255, so the screen behind the overlay is about 60% black.
        assertEquals(0x99000000, ((ColorDrawable) overlay.getBackground()).getColor());
        // The stub writes the ad unit id into the title, which shows that the loaded view is the
        // one on screen.
        assertEquals("unit-show", ((TextView) overlay.findViewById(R.id.title_text_view)).getText().toString());
        for (int id : new int[]{R.id.body_text_view, R.id.icon_image_view, R.id.media_view_container,
                R.id.ad_options_view, R.id.cta_button, R.id.media_bg}) {
            assertNotNull(overlay.findViewById(id));
        }

        // Child 1 of the overlay is the close area, with the close button at index 0 and the
        // countdown label at index 1.
        ViewGroup closeArea = (ViewGroup) overlay.getChildAt(1);
        View closeButton = closeArea.getChildAt(0);
        TextView label = (TextView) closeArea.getChildAt(1);
        // Each second the label counts down 3s, 2s, 1s while the button stays hidden. After the
        // third second the label goes and the button shows.
        for (String shown : new String[]{"3s", "2s", "1s"}) {
            assertEquals(shown, label.getText().toString());
            assertEquals(View.GONE, closeButton.getVisibility());
            idleFor(1);
        }
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(View.VISIBLE, closeButton.getVisibility());

        NativeUnityPlugin.showNativeAd("unit-never-loaded");
        // Showing an ad that was never loaded sends the failed-to-display event with code -4205.
        assertEquals(-4205, lastEvent("OnNativeAdFailedToDisplayEvent").getInt("errorCode"));
    }

    @Test
    public void closeAreaClosesOnlyAfterTheCountdownAndDestroyCloses() throws Exception {
        ViewGroup overlay = loadAndShow("unit-close");
        View closeArea = overlay.getChildAt(1);
        // A tap before the countdown ends is ignored: the overlay stays attached and no hidden
        // event follows.
        closeArea.performClick();
        assertNotNull(overlay.getParent());
        lastEvent("OnNativeAdDisplayedEvent");

        idleFor(3);
        // After three seconds the same tap detaches the overlay, sends hidden, and uses up the ad,
        // so it is no longer ready.
        closeArea.performClick();
        assertNull(overlay.getParent());
        lastEvent("OnNativeAdHiddenEvent");
        assertFalse(NativeUnityPlugin.isNativeAdReady("unit-close"));

        overlay = loadAndShow("unit-destroy");
        // destroy closes an ad that is on screen just as the close tap does.
        NativeUnityPlugin.destroyNativeAd("unit-destroy");
        assertNull(overlay.getParent());
        lastEvent("OnNativeAdHiddenEvent");
        assertFalse(NativeUnityPlugin.isNativeAdReady("unit-destroy"));
    }

    @Test
    public void aNewLoadLeavesTheReadyAndTheShownAdInPlaceUntilItCompletes() throws Exception {
        NativeUnityPlugin.loadNativeAd("unit-reload");
        shadowOf(Looper.getMainLooper()).idle();
        // The second load is not idled, so it is still pending while the first ad stays ready and
        // is shown.
        NativeUnityPlugin.loadNativeAd("unit-reload");
        assertTrue(NativeUnityPlugin.isNativeAdReady("unit-reload"));
        NativeUnityPlugin.showNativeAd("unit-reload");
        ViewGroup root = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertEquals("unit-reload", ((TextView) overlay.findViewById(R.id.title_text_view)).getText().toString());

        // The new ad loads while the first is on screen: the first still answers taps, and
        // closing it keeps the new one ready.
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the second load has completed, yet the first overlay's button still sends
        // clicked.
        overlay.findViewById(R.id.cta_button).performClick();
        lastEvent("OnNativeAdClickedEvent");
        NativeUnityPlugin.destroyNativeAd("unit-reload");
        assertNull(overlay.getParent());
        // Destroying the shown ad removes only that ad, so the newly loaded one stays ready.
        assertTrue(NativeUnityPlugin.isNativeAdReady("unit-reload"));
    }

    @Test
    public void tapOnTheCallToActionSendsClicked() throws Exception {
        ViewGroup overlay = loadAndShow("unit-click");
        overlay.findViewById(R.id.cta_button).performClick();
        assertEquals("unit-click", lastEvent("OnNativeAdClickedEvent").getString("adUnitId"));
    }
}
