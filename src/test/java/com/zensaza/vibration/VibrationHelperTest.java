/*
 * Tests VibrationHelper on Robolectric's shadow vibrator. The helper tunes duration and amplitude
 * by manufacturer, plays on a background "VibrationThread", drops a call that comes within 20 ms
 * of the last one, and needs the VIBRATE permission. It also has a synchronous path, cancel,
 * capability queries and a device description. The helper keeps static state, so setUp and
 * vibrateAs call release first, and the 25 ms sleeps keep each timed call clear of the debounce.
 */
package com.zensaza.vibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.os.vibrator.StepSegment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VibrationHelperTest {
    private Application app;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        VibrationHelper.release();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        // Amplitude control is turned on so that the chosen amplitude reaches the vibrator and is
        // not replaced by the default.
        vibrator = shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
        vibrator.setHasAmplitudeControl(true);
    }

    /** Runs what vibrate posted to its background thread. */
    private static void runVibrationThread() {
        // Work posted to the background thread runs only when its looper is idled, so the looper
        // is found by the thread's name.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("VibrationThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Vibrates as a device of this manufacturer; returns {milliseconds, amplitude 0..255}. */
    private long[] vibrateAs(String manufacturer, long millis, int amplitude) throws InterruptedException {
        ShadowBuild.setManufacturer(manufacturer);
        VibrationHelper.release();
        Thread.sleep(25); // past the 20 ms debounce of any earlier call
        VibrationHelper.vibrate(app, millis, amplitude);
        runVibrationThread();
        return lastVibration();
    }

    private long[] lastVibration() {
        // The shadow's static segment list holds the last effect. The first step's amplitude is a
        // 0 to 1 float or DEFAULT_AMPLITUDE, and it is turned back into 0 to 255, with -1 for the
        // default.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        StepSegment step = (StepSegment) segments.get(0);
        float amplitude = step.getAmplitude();
        return new long[]{vibrator.getMilliseconds(),
                amplitude == VibrationEffect.DEFAULT_AMPLITUDE ? -1 : Math.round(amplitude * 255)};
    }

    @Test
    public void vibrateTunesPerManufacturerOnItsBackgroundThread() throws Exception {
        // For 20 ms at 30, samsung plays 40 ms at 80. Xiaomi gives the same, OPPO keeps 20 ms at
        // 70, and another maker given 5 ms plays 10 ms at 50.
        long[] samsung = vibrateAs("samsung", 20, 30);
        assertEquals(40, samsung[0]);
        assertEquals(80, samsung[1]);
        assertTrue(vibrator.isVibrating());
        long[] xiaomi = vibrateAs("Xiaomi", 20, 30);
        assertEquals(40, xiaomi[0]);
        assertEquals(80, xiaomi[1]);
        long[] oppo = vibrateAs("OPPO", 20, 30);
        assertEquals(20, oppo[0]);
        assertEquals(70, oppo[1]);
        long[] other = vibrateAs("Google", 5, 30);
        assertEquals(10, other[0]);
        assertEquals(50, other[1]);
        // A 60-second request is capped at 10 seconds.
        assertEquals(10000, vibrateAs("Google", 60000, 200)[0]);

        Thread.sleep(25);
        // The two-argument vibrate keeps the 300 ms but plays at the default amplitude, read back
        // as -1.
        VibrationHelper.vibrate(app, 300);
        runVibrationThread();
        assertEquals(300, lastVibration()[0]);
        assertEquals(-1, lastVibration()[1]);
    }

    @Test
    public void vibrateDropsACallWithin20msAndNeedsThePermission() throws Exception {
        vibrateAs("Google", 100, 100); // starts the background thread
        Thread.sleep(25);
        VibrationHelper.vibrate(app, 200, 100);
        // The 300 ms call comes within 20 ms of the 200 ms call and is dropped, so the vibrator
        // still holds 200.
        VibrationHelper.vibrate(app, 300, 100);
        runVibrationThread();
        assertEquals(200, vibrator.getMilliseconds());

        shadowOf(app).denyPermissions(Manifest.permission.VIBRATE);
        Thread.sleep(25);
        // Once the permission is denied, the call is ignored even though it is past the debounce,
        // and 200 remains.
        VibrationHelper.vibrate(app, 400, 100);
        runVibrationThread();
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void vibrateSyncVibratesOnTheCallingThread() {
        // The vibrator holds the effect without the background looper being run, so vibrateSync
        // plays on the calling thread.
        VibrationHelper.vibrateSync(app, 150, 100);
        assertTrue(vibrator.isVibrating());
        assertEquals(150, vibrator.getMilliseconds());
    }

    @Test
    public void cancelStopsTheVibration() {
        VibrationHelper.vibrateSync(app, 5000, 100);
        VibrationHelper.cancel(app);
        // The background queue is run before the checks, so the test holds whether cancel acts at
        // once or through the thread.
        runVibrationThread();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void queriesAnswerFromTheDevice() {
        vibrator.setHasVibrator(false);
        vibrator.setHasAmplitudeControl(false);
        assertFalse(VibrationHelper.hasVibrator(app));
        assertFalse(VibrationHelper.hasAmplitudeControl(app));
        vibrator.setHasVibrator(true);
        vibrator.setHasAmplitudeControl(true);
        // release runs before the second pair of queries, so any state kept from the first pair is
        // dropped.
        VibrationHelper.release();
        assertTrue(VibrationHelper.hasVibrator(app));
        assertTrue(VibrationHelper.hasAmplitudeControl(app));
    }

    @Test
    public void deviceInfoNamesManufacturerModelAndSdk() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        // The text is the manufacturer, model and SDK level in this fixed order and punctuation.
        assertEquals("Manufacturer: samsung, Model: SM-G991B, SDK: " + Build.VERSION.SDK_INT,
                VibrationHelper.getDeviceInfo());
    }
}
