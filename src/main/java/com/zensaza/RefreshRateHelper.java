/*
 * Pins an activity's display refresh rate and can also hide its system bars.
 * setPreferredRefreshRate moves to the UI thread, then applyAll writes the rate into the window's
 * layout params: a display mode id when a mode at the current resolution lies within 2 Hz,
 * otherwise the raw rate. It adds min/max and touch-boost settings on newer API levels through
 * reflection, then asks the window's surfaces to hold the rate. Because a SurfaceView's surface
 * may not exist yet, the surface step runs again after 500 ms and 2000 ms on a shared main-looper
 * handler. Each path catches and logs its own failure, so the later paths still run.
 */
package com.zensaza;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * RefreshRateHelper - 屏幕刷新率控制工具
 *
 * 核心策略：
 *   - Window.LayoutParams: 优先 preferredDisplayModeId，找不到合适 mode 时用 preferredRefreshRate
 *   - API 31+: 通过反射设置 preferredMinDisplayRefreshRate / preferredMaxDisplayRefreshRate
 *   - API 35+: setFrameRateBoostOnTouchEnabled(false) 禁用触摸加速
 *   - API 30+: 通过 SurfaceControl / Surface 设置 setFrameRate(n, FIXED_SOURCE)，并延迟重试
 */
public class RefreshRateHelper {

    private static final String TAG = "RefreshRateHelper";
    private static final long RETRY_DELAY_SHORT = 500;
    private static final long RETRY_DELAY_LONG = 2000;

    /**
     * Built on the main looper, so delayed retries run on the UI thread whatever thread scheduled
     * them.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 设置期望刷新率
     *
     * @param activity          Activity
     * @param preferredRefreshRate  期望刷新率
     */
    public static void setPreferredRefreshRate(
            Activity activity,
            float preferredRefreshRate
    ) {
        // Returns before posting anything when there is no activity or it is already finishing.
        if (activity == null || activity.isFinishing()) return;

        // Runs at once if already on the UI thread, otherwise posts; window attributes and views
        // are only touched from the UI thread.
        activity.runOnUiThread(() -> {
            try {
                // Checked again inside the runnable because a posted task can run after the
                // activity has been destroyed.
                if (activity.isDestroyed()) return;
                applyAll(activity, preferredRefreshRate);
            } catch (Throwable t) {
                // Catches Throwable, not just Exception, so reflection or linkage errors on
                // unusual devices reach the log instead of crashing the caller.
                Log.e(TAG, "[RefreshRate] exception: " + t.getMessage(), t);
            }
        });
    }

    // ==================== 核心分发 ====================

    private static void applyAll(Activity activity, float preferredRate) {
        Window window = activity.getWindow();
        if (window == null) return;

        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) return;

        // ----- 获取 Display 信息 -----
        Display.Mode currentMode = null;
        // Both stay null if the display query throws; findBestModeId then returns -1 and the
        // raw-rate fallback below is used.
        Display.Mode[] supportedModes = null;
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            currentMode = display.getMode();
            supportedModes = display.getSupportedModes();
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] display query failed: " + t.getMessage());
        }

        // ===== 1. Window.LayoutParams =====
        try {
            // Example: current mode 1080x2400 with modes at 60, 90 and 120 Hz at that size. A
            // preferred 120 picks the 120 Hz mode (delta 0), while a preferred 100 finds a nearest
            // delta of 10, which is over 2, so it gets -1.
            int bestModeId = findBestModeId(supportedModes, currentMode, preferredRate);

            if (bestModeId > 0) {
                // 使用 preferredDisplayModeId
                params.preferredDisplayModeId = bestModeId;
                // Zeroing the rate leaves the mode id as the only request the window carries.
                params.preferredRefreshRate = 0f;
            } else {
                // 找不到合适的 modeId 时降级
                params.preferredDisplayModeId = 0;
                // A mode id of 0 means no mode preference, so only the raw rate is requested.
                params.preferredRefreshRate = preferredRate;
            }
        } catch (Throwable t) {
            // 异常降级
            params.preferredRefreshRate = preferredRate;
            Log.w(TAG, "[RefreshRate] Window: mode search failed, fallback: " + t.getMessage());
        }

        // API 31+: 同时设置 min/max
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Looked up by name at run time; the same value for min and max pins the allowed range
            // to one rate. A missing field is skipped quietly.
            setFloatFieldReflect(params, "preferredMinDisplayRefreshRate", preferredRate);
            setFloatFieldReflect(params, "preferredMaxDisplayRefreshRate", preferredRate);
        }

        // API 35+: 禁用触摸加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // Both calls share one try, so if the first method is absent or throws, the second
                // is never attempted.
                params.getClass().getMethod("setFrameRateBoostOnTouchEnabled", boolean.class)
                        .invoke(params, false);
                params.getClass().getMethod("setFrameRatePowerSavingsBalanced", boolean.class)
                        .invoke(params, true);
            } catch (Throwable t) {
                Log.w(TAG, "[RefreshRate] API35 features failed: " + t.getMessage());
            }
        }

        // Hands the edited params back to the window; the field changes above have no effect until
        // this call.
        try { window.setAttributes(params); }
        catch (Throwable t) { Log.e(TAG, "[RefreshRate] setAttributes failed: " + t.getMessage()); }

        // ===== 2. Surface 级别 =====
        applySurfaceLevelFrameRate(window, preferredRate);
        // Two delayed passes cover a surface that is created or replaced after this call; each
        // pass repeats only the surface step, not the layout params.
        scheduleSurfaceRetry(activity, preferredRate, RETRY_DELAY_SHORT);
        scheduleSurfaceRetry(activity, preferredRate, RETRY_DELAY_LONG);
    }

    // ==================== 延迟重试机制 ====================

    private static void scheduleSurfaceRetry(
            Activity activity, float preferredRate, long delayMs
    ) {
        sHandler.postDelayed(() -> {
            // The activity may have finished during the delay; the lambda holds it until the task
            // runs.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                Window win = activity.getWindow();
                if (win != null) applySurfaceLevelFrameRate(win, preferredRate);
            } catch (Throwable t) {
                Log.w(TAG, "[RefreshRate] retry@" + delayMs + "ms exception: " + t.getMessage());
            }
        }, delayMs);
    }

    // ==================== Surface 级别多策略尝试 ====================

    private static boolean applySurfaceLevelFrameRate(Window window, float rate) {
        // Below API 30 (R) there is no setFrameRate, so surface-level control is skipped entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        // Strategy 1: SurfaceControl Transaction
        boolean controlSuccess = applySurfaceControlFrameRate(window, rate);

        // Strategy 2: SurfaceView 的 Surface
        boolean surfaceSuccess = applySurfaceFrameRate(window, rate);

        // Both strategies run before this line, so the second is attempted even when the first
        // succeeds.
        return controlSuccess || surfaceSuccess;
    }

    // ==================== 最佳 Mode 查找 ====================

    private static int findBestModeId(Display.Mode[] modes, Display.Mode current, float preferredRate) {
        // -1 means no usable mode; the caller then falls back to the raw rate.
        if (modes == null || modes.length == 0 || current == null) return -1;

        // Only modes with the current physical resolution are considered, so the chosen mode never
        // switches resolution.
        int targetWidth = current.getPhysicalWidth();
        int targetHeight = current.getPhysicalHeight();

        float bestDelta = Float.MAX_VALUE;
        int bestModeId = -1;

        for (Display.Mode mode : modes) {
            if (mode == null) continue;
            if (mode.getPhysicalWidth() != targetWidth) continue;
            if (mode.getPhysicalHeight() != targetHeight) continue;

            float delta = Math.abs(mode.getRefreshRate() - preferredRate);
            // Strict less-than keeps the first of several modes with equal distance.
            if (delta < bestDelta) {
                bestDelta = delta;
                bestModeId = mode.getModeId();
            }
        }

        // Example: preferred 60 with a 59.94 Hz mode gives a delta of 0.06, which is accepted; the
        // nearest at 57 (delta 3) would be rejected.
        return (bestDelta <= 2f) ? bestModeId : -1;
    }

    /**
     * Tries the first SurfaceView's SurfaceControl, then the view root's via reflection; returns
     * true as soon as one transaction is issued.
     */
    private static boolean applySurfaceControlFrameRate(Window window, float rate) {
        try {
            // Only the first SurfaceView in a depth-first walk is used; others in the hierarchy
            // are left alone.
            SurfaceView sv = findSurfaceView(window.getDecorView());
            if (sv != null) {
                SurfaceControl sc = sv.getSurfaceControl();
                if (sc != null && sc.isValid()) {
                    setSurfaceControlFrameRate(sc, rate);
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] SC: SurfaceView failed: " + t.getMessage());
        }

        try {
            View dv = window.getDecorView();
            // getViewRootImpl is not public API, so it is fetched as a declared method and made
            // accessible.
            Method getVRMethod = View.class.getDeclaredMethod("getViewRootImpl");
            getVRMethod.setAccessible(true);
            Object vri = getVRMethod.invoke(dv);
            if (vri != null) {
                Object sc = vri.getClass().getMethod("getSurfaceControl").invoke(vri);
                // instanceof also rejects a null result before the validity check.
                if (sc instanceof SurfaceControl && ((SurfaceControl) sc).isValid()) {
                    setSurfaceControlFrameRate((SurfaceControl) sc, rate);
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] SC: ViewRootImpl failed: " + t.getMessage());
        }

        Log.w(TAG, "[RefreshRate] SC: all strategies failed");
        return false;
    }

    private static void setSurfaceControlFrameRate(SurfaceControl sc, float rate) {
        try {
            SurfaceControl.Transaction txn = new SurfaceControl.Transaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the extra strategy CHANGE_FRAME_RATE_ALWAYS asks for the switch even
                // when it cannot be seamless.
                txn.setFrameRate(sc, rate,
                        Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
            } else {
                txn.setFrameRate(sc, rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
            // apply commits the request to the compositor; close then releases the transaction.
            txn.apply();
            txn.close();
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] SC.Transaction failed: " + t.getMessage());
        }
    }

    private static boolean applySurfaceFrameRate(Window window, float rate) {
        try {
            SurfaceView sv = findSurfaceView(window.getDecorView());
            // The holder and its surface are checked in turn so each getter result is known
            // non-null and valid before use.
            if (sv != null && sv.getHolder() != null && sv.getHolder().getSurface() != null
                    && sv.getHolder().getSurface().isValid()) {

                Surface surface = sv.getHolder().getSurface();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    surface.setFrameRate(rate,
                            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                            Surface.CHANGE_FRAME_RATE_ALWAYS);
                } else {
                    surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                }
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] Surface.setFrameRate failed: " + t.getMessage());
        }
        return false;
    }

    // ==================== 工具方法 ====================

    private static boolean setFloatFieldReflect(WindowManager.LayoutParams params, String name, float value) {
        try {
            // getDeclaredField on LayoutParams itself, so a field the running platform lacks
            // throws NoSuchFieldException.
            Field field = WindowManager.LayoutParams.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setFloat(params, value);
            return true;
        } catch (NoSuchFieldException e) {
            // A missing field is expected on some builds and returns false without logging; other
            // errors are logged.
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] reflect failed: " + name + " " + t.getMessage());
            return false;
        }
    }

    private static SurfaceView findSurfaceView(View root) {
        // Depth-first, pre-order search: the first SurfaceView reached is returned, or null if the
        // tree has none.
        if (root instanceof SurfaceView) return (SurfaceView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView sv = findSurfaceView(group.getChildAt(i));
                if (sv != null) return sv;
            }
        }
        return null;
    }

    public static int getActualRefreshRate(Activity activity) {
        // 60 is the answer when there is no activity or the query fails.
        if (activity == null) return 60;
        try {
            // Rounded to an int, e.g. 59.94 gives 60 and 119.88 gives 120.
            return Math.round(activity.getWindowManager().getDefaultDisplay().getRefreshRate());
        } catch (Throwable t) {
            Log.w(TAG, "[RefreshRate] getActualRefreshRate failed: " + t.getMessage());
            return 60;
        }
    }

    // ==================== 沉浸式模式 ====================

    /**
     * 设置沉浸式 Sticky 模式，隐藏状态栏和导航栏。
     *
     * @param activity 目标 Activity
     */
    public static void setImmersiveStickyMode(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            try {
                if (activity.isDestroyed()) return;

                Window window = activity.getWindow();

                // API 30+ uses WindowInsetsController; earlier versions and a null controller take
                // the legacy flag path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        // Sticky 模式: 系统栏暂时浮出后自动隐藏
                        controller.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        );
                        // Hides status and navigation bars together; a swipe shows them briefly,
                        // per the behavior set just above.
                        controller.hide(
                                WindowInsets.Type.statusBars()
                                        | WindowInsets.Type.navigationBars()
                        );
                    } else {
                        // Fallback
                        applyLegacyImmersive(window);
                    }
                } else {
                    applyLegacyImmersive(window);
                }
            } catch (Throwable t) {
                Log.e(TAG, "[Immersive] failed: " + t.getMessage(), t);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static void applyLegacyImmersive(Window window) {
        // IMMERSIVE_STICKY re-hides bars after a swipe, and the LAYOUT_* flags lay content out as
        // if the bars were absent, so it does not shift when they appear.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
