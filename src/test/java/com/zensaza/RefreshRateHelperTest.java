/*
 * Runs RefreshRateHelper under Robolectric against a fake default display and checks three
 * results: which display mode it pins for a wanted rate, the rate it reports, and the bars that
 * immersive mode hides. setUp builds a fresh activity for each test. The display's modes are set
 * either through Robolectric's ShadowDisplayManager or by rewriting the display's own DisplayInfo.
 */
package com.zensaza;

import static org.junit.Assert.assertEquals;
import android.app.Activity;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RefreshRateHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pinsTheNearestModeAtTheCurrentResolutionOrFallsBackToTheRate() {
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Two modes share the current resolution at 60 and 90 Hz, and a third has 120 Hz only at
        // half that resolution, so the rate and the resolution can each decide the pick.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(7, width, height, 60f),
                new Display.Mode(8, width, height, 90f),
                new Display.Mode(9, width / 2, height / 2, 120f));

        // Asking for 91 Hz finds mode 8 at 90 Hz, 1 Hz away at the same resolution. The helper is
        // expected to pin that mode id, leave preferredRefreshRate at 0, and set both the min and
        // max rate to the asked 91.
        RefreshRateHelper.setPreferredRefreshRate(activity, 91f);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(8, params.preferredDisplayModeId);
        assertEquals(0f, params.preferredRefreshRate, 0f);
        assertEquals(91f, params.preferredMinDisplayRefreshRate, 0f);
        assertEquals(91f, params.preferredMaxDisplayRefreshRate, 0f);

        // 120 Hz exists only at another resolution, and 90 Hz is more than 2 Hz away.
        RefreshRateHelper.setPreferredRefreshRate(activity, 120f);
        params = activity.getWindow().getAttributes();
        // A mode id of 0 means no mode is pinned, so the window falls back to asking for 120 Hz
        // through preferredRefreshRate alone.
        assertEquals(0, params.preferredDisplayModeId);
        assertEquals(120f, params.preferredRefreshRate, 0f);
    }

    @Test
    public void actualRefreshRateIsTheDisplaysRoundedOr60WithoutAnActivity() {
        // Robolectric's setSupportedModes leaves the active mode alone on SDK 35, so the display's
        // own info is changed.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        Display.Mode mode = info.getMode();
        // The active mode keeps its id and size, and only its rate changes, so the display reports
        // 119.88 Hz.
        info.supportedModes = new Display.Mode[]{new Display.Mode(mode.getModeId(),
                mode.getPhysicalWidth(), mode.getPhysicalHeight(), 119.88f)};
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        // 119.88 Hz is reported as the whole number 120, so the helper rounds rather than cuts off
        // the fraction.
        assertEquals(120, RefreshRateHelper.getActualRefreshRate(activity));
        // With no activity there is no display to ask, and the helper gives 60.
        assertEquals(60, RefreshRateHelper.getActualRefreshRate(null));
    }

    @Test
    public void immersiveStickyModeHidesBothBarsUntilSwiped() {
        RefreshRateHelper.setImmersiveStickyMode(activity);
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                controller.getSystemBarsBehavior());
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Masking with both bar types gives 0, so neither the status bar nor the navigation bar is
        // still requested as visible.
        assertEquals(0, controller.getRequestedVisibleTypes() & bars);
    }
}
