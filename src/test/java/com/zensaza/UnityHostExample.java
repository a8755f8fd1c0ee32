/*
 * Boots a UnityPlayerActivity under Robolectric and calls each native helper in the order a game
 * would. It loads, shows and destroys a native ad, asks for age signals, sets the refresh rate and
 * immersive mode, and vibrates. The stub ad loader and the age manager answer by posting to the
 * main looper, so the main looper must be advanced before each result can appear.
 */
package com.zensaza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.zensaza.agerating.AgeRatingNativeManager;
import com.zensaza.max.NativeUnityPlugin;
import com.zensaza.vibration.VibrationHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what the game's C# scripts do, in the host that stubs/ stands in for, and
 * prints each result as it comes. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void waitOnMainThread(long millis) {
        // idleFor moves the paused main looper's clock forward, running every task due in that
        // span, including the stubs' posted answers and the ad's countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playTheGamesScripts() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // vibrate does nothing without the VIBRATE permission, as VibrationHelperTest shows, so it
        // is granted first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);

        // The callback is set before the load so that the loaded and revenue events reach it.
        NativeUnityPlugin.setBackgroundCallback(json -> System.out.println("ad event: " + json));
        NativeUnityPlugin.loadNativeAd("native-home");
        waitOnMainThread(100);
        // The ad is ready only once the posted load has run during the 100 ms wait.
        if (NativeUnityPlugin.isNativeAdReady("native-home")) {
            NativeUnityPlugin.showNativeAd("native-home");
            // Three seconds lets the overlay's countdown finish, which is when its close button
            // shows.
            waitOnMainThread(3000);
            NativeUnityPlugin.destroyNativeAd("native-home");
        }

        new AgeRatingNativeManager(activity)
                .requestAgeSignals(json -> System.out.println("age signals: " + json));
        waitOnMainThread(100);

        RefreshRateHelper.setPreferredRefreshRate(activity, 60f);
        RefreshRateHelper.setImmersiveStickyMode(activity);
        System.out.println("refresh rate: " + RefreshRateHelper.getActualRefreshRate(activity) + " Hz");

        VibrationHelper.vibrate(activity, 50, 128);
        System.out.println("device: " + VibrationHelper.getDeviceInfo());
    }
}
