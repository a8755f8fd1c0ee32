/*
 * Plays one-shot vibrations, adjusting duration and amplitude according to the device
 * manufacturer. vibrate checks the debounce window and the permission on the calling thread,
 * computes the adjusted values there, and posts the vibration to a lazily created background
 * HandlerThread. vibrateSync does the same work inline, without the debounce or the permission
 * check. The Vibrator, the manufacturer string and the amplitude-support result are cached in
 * static fields shared by all calls. release stops the thread and clears those caches so that
 * later calls rebuild them.
 */
package com.zensaza.vibration;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

/**
 * 振动辅助类
 * 针对不同厂商调整振动参数
 */
public class VibrationHelper {

    private static final String TAG = "VibrationHelper";

    // 厂商名称常量（小写）
    private static final String MANUFACTURER_XIAOMI = "xiaomi";
    private static final String MANUFACTURER_HUAWEI = "";
    private static final String MANUFACTURER_SAMSUNG = "samsung";
    private static final String MANUFACTURER_OPPO = "oppo";
    private static final String MANUFACTURER_VIVO = "vivo";
    private static final String MANUFACTURER_REALME = "realme";
    private static final String MANUFACTURER_ONEPLUS = "oneplus";
    private static final String MANUFACTURER_REDMI = "redmi";
    private static final String MANUFACTURER_HONOR = "honor";

    // 缓存 Vibrator 实例，避免频繁获取造成性能开销
    private static volatile Vibrator sVibrator;

    // 同步锁对象
    private static final Object sLock = new Object();

    // 缓存硬件信息 - 避免重复调用 hasAmplitudeControl()
    private static volatile Boolean sCachedHasAmplitudeControl;

    // 振动最小间隔（毫秒）
    private static final long MIN_VIBRATE_INTERVAL_MS = 20L;

    // 上次振动时间戳
    private static volatile long sLastVibrateTime;

    // 单线程 Handler 用于处理振动相关操作（延迟初始化）
    private static Handler sVibrationHandler;
    /**
     * Kept alongside the handler so that release can quit the thread.
     */
    private static HandlerThread sVibrationThread;
    /**
     * Guards creation and teardown of the handler and thread pair, separately from the lock that
     * guards the Vibrator cache.
     */
    private static final Object sThreadLock = new Object();

    /**
     * 获取振动 Handler - 线程安全的延迟初始化
     */
    private static Handler getVibrationHandler() {
        // The fast path skips the lock once the handler exists. The second check inside the lock
        // ensures two racing callers create only one thread.
        if (sVibrationHandler == null) {
            synchronized (sThreadLock) {
                if (sVibrationHandler == null) {
                    // Background priority keeps vibration work from competing with the calling
                    // thread.
                    sVibrationThread = new HandlerThread("VibrationThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    sVibrationThread.start();
                    sVibrationHandler = new Handler(sVibrationThread.getLooper());
                }
            }
        }
        return sVibrationHandler;
    }

    /**
     * 获取 Vibrator 实例（安全获取，包含异常处理）
     */
    private static Vibrator getVibratorInstance(Context context) {
        if (sVibrator == null) {
            synchronized (sLock) {
                if (sVibrator == null) {
                    try {
                        // On API 31 and above the default vibrator comes from VibratorManager. If
                        // that yields null, or on older versions, VIBRATOR_SERVICE is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // 局部变量：只用于获取 Vibrator，不作为持久缓存
                            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                            if (vibratorManager != null) {
                                sVibrator = vibratorManager.getDefaultVibrator();
                            }
                        }
                        if (sVibrator == null) {
                            sVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        }
                    } catch (Exception e) {
                        // After a failure the cache stays null, so the next call tries again and
                        // callers must handle a null result.
                        Log.e(TAG, "Failed to get Vibrator instance: " + e.getMessage());
                    }
                }
            }
        }
        return sVibrator;
    }

    /**
     * 检查振动权限
     * 注意：VIBRATE 权限是 normal 级别，通常会自动授予
     */
    private static boolean hasVibratePermission(Context context) {
        try {
            return context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // 如果检查失败，默认返回 true（权限通常已授予）
            return true;
        }
    }

    // 缓存的设备制造商（小写）
    private static volatile String sCachedManufacturer;

    /**
     * 获取设备制造商（小写）- 带缓存
     */
    private static String getManufacturer() {
        if (sCachedManufacturer == null) {
            try {
                // Lowercased once so that every later comparison is case-insensitive.
                sCachedManufacturer = Build.MANUFACTURER.toLowerCase();
            } catch (Exception e) {
                sCachedManufacturer = "";
            }
        }
        return sCachedManufacturer;
    }

    /**
     * 检查是否是特定厂商
     */
    private static boolean isManufacturer(String... manufacturers) {
        // Matches by substring, so a value such as "abc mobile" matches "abc". It returns on the
        // first hit, and an empty argument list gives false.
        String manufacturer = getManufacturer();
        for (String m : manufacturers) {
            if (manufacturer.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否是小米或三星设备
     */
    private static boolean isXiaomiOrSamsungDevice() {
        return isManufacturer(MANUFACTURER_SAMSUNG, MANUFACTURER_XIAOMI, MANUFACTURER_REDMI);
    }

    /**
     * 检查设备是否支持振动
     *
     * @param context 上下文对象（不能为 null）
     * @return 是否支持振动
     */
    public static boolean hasVibrator(Context context) {
        Vibrator vibrator = getVibratorInstance(context);
        // False when no Vibrator can be obtained as well as when the hardware reports none.
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * 振动参数调整 - 根据厂商优化
     *
     * @param millis    原始振动时长
     * @param amplitude 原始振幅
     * @return 调整后的参数 [millis, amplitude]
     */
    private static long[] adjustVibrationParams(long millis, int amplitude) {
        // Example for the first group: 20 ms at amplitude 30 becomes 40 ms at 80. On other
        // devices, 5 ms at amplitude 0 becomes 10 ms at 0, because 0 is never raised and later
        // means the default strength.
        long adjustedMillis = millis;
        int adjustedAmplitude = amplitude;

        // 针对不同厂商优化
        if (isXiaomiOrSamsungDevice()) {
            // 小米、三星 - 提升振动强度
            if (amplitude > 0 && amplitude < 80) {
                adjustedAmplitude = 80;
            }
            // 确保最小时长
            if (millis < 30) {
                adjustedMillis = 40;
            }
        } else if (isManufacturer(MANUFACTURER_OPPO, MANUFACTURER_VIVO, MANUFACTURER_REALME)) {
            // OPPO/Vivo/Realme - 适中优化
            if (amplitude > 0 && amplitude < 70) {
                adjustedAmplitude = 70;
            }
        } else {
            // 其他设备 - 保守优化，避免过强
            if (amplitude > 0 && amplitude < 50) {
                adjustedAmplitude = 50;
            }
        }

        // 确保振幅在有效范围内
        if (adjustedAmplitude > 255) adjustedAmplitude = 255;

        // 确保时长在有效范围内
        if (adjustedMillis < 10) adjustedMillis = 10;
        if (adjustedMillis > 10000) adjustedMillis = 10000; // 最大10秒

        // Both values share a long array, so callers cast the amplitude back to int.
        return new long[]{adjustedMillis, adjustedAmplitude};
    }

    /**
     * 振动设备 - 在后台线程执行
     * 包含防抖处理，避免短时间内重复调用（在调用线程检查防抖）
     *
     * @param context         上下文对象
     * @param milliseconds    振动时长（毫秒）
     * @param amplitudeLevel  振动强度（0-255），0表示使用系统默认强度
     */
    public static void vibrate(Context context, long milliseconds, int amplitudeLevel) {
        if (context == null) return;

        long currentTime = System.currentTimeMillis();
        // Example: after a call at 1000 ms, a call at 1015 is dropped and one at 1020 passes.
        // Dropped calls do not move the window.
        if (currentTime - sLastVibrateTime < MIN_VIBRATE_INTERVAL_MS) {
            return;
        }
        // The timestamp is set before the permission check, so a call rejected for lack of
        // permission still starts a new 20 ms window.
        sLastVibrateTime = currentTime;

        // 在调用线程检查权限
        if (!hasVibratePermission(context)) {
            return;
        }

        // 在调用线程获取 applicationContext
        final Context appContext = context.getApplicationContext();

        // 在调用线程预先计算最终参数
        final long[] adjusted = adjustVibrationParams(milliseconds, amplitudeLevel);
        final long finalMilliseconds = adjusted[0];
        final int finalAmplitude = (int) adjusted[1];

        // The single handler thread runs queued vibrations one after another, in the order they
        // were posted.
        getVibrationHandler().post(new Runnable() {
            @Override
            public void run() {
                vibrateInternal(appContext, finalMilliseconds, finalAmplitude);
            }
        });
    }

    /**
     * 同步振动
     * 注意：此方法在调用线程执行，可能会阻塞UI
     */
    public static void vibrateSync(Context context, long milliseconds, int amplitudeLevel) {
        // Skips the debounce and the permission check, and does not update sLastVibrateTime.
        if (context == null) return;

        long[] adjusted = adjustVibrationParams(milliseconds, amplitudeLevel);
        vibrateInternal(context.getApplicationContext(), adjusted[0], (int) adjusted[1]);
    }

    /**
     * 内部振动实现
     */
    private static void vibrateInternal(Context context, long milliseconds, int amplitudeLevel) {
        Vibrator vibrator = getVibratorInstance(context);

        // Does nothing when there is no vibrator or no hardware. Durations from
        // adjustVibrationParams are at least 10, so the duration test passes for both callers.
        if (vibrator != null && vibrator.hasVibrator() && milliseconds > 0) {
            try {
                vibrateWithVibrationEffect(vibrator, milliseconds, amplitudeLevel);
            } catch (Exception e) {
                vibrateFallback(vibrator, milliseconds);
            }
        }
    }

    /**
     * 使用 VibrationEffect 振动 (Android 8.0+)
     * 缓存 hasAmplitudeControl() 结果
     */
    private static void vibrateWithVibrationEffect(Vibrator vibrator, long milliseconds, int amplitudeLevel) {
        try {
            // 振幅范围验证
            int amplitude = (amplitudeLevel > 0 && amplitudeLevel <= 255) ? amplitudeLevel :
                    VibrationEffect.DEFAULT_AMPLITUDE;

            boolean hasAmplitude = false;
            // The capability is queried once. A query that throws is cached as false until release
            // clears it.
            if (sCachedHasAmplitudeControl == null) {
                try {
                    hasAmplitude = vibrator.hasAmplitudeControl();
                    sCachedHasAmplitudeControl = hasAmplitude;
                } catch (Exception e) {
                    // hasAmplitudeControl 可能在某些设备上抛出异常
                    sCachedHasAmplitudeControl = false;
                    hasAmplitude = false;
                }
            } else {
                hasAmplitude = sCachedHasAmplitudeControl;
            }

            if (hasAmplitude) {
                // 支持振动强度控制
                VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, amplitude);
                vibrator.vibrate(effect);
            } else {
                // 不支持振动强度控制，使用默认强度振动
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Exception e) {
            // VibrationEffect 失败，尝试后备方案
            vibrateFallback(vibrator, milliseconds);
        }
    }

    /**
     * 使用传统 API 振动 (Android 8.0 以下)
     */
    private static void vibrateLegacy(Vibrator vibrator, long milliseconds) {
        try {
            vibrator.vibrate(milliseconds);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 后备振动方案 - 用于兼容性问题
     */
    private static void vibrateFallback(Vibrator vibrator, long milliseconds) {
        try {
            // 尝试默认强度的 one-shot 振动
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            return;
        } catch (Exception e) {
            // VibrationEffect 也失败，尝试旧版本API
        }

        // 最后的降级方案：使用旧版本API
        try {
            vibrator.vibrate(milliseconds);
        } catch (Exception e) {
            // 完全无法振动，忽略
        }
    }

    /**
     * 取消振动 - 在后台线程执行
     */
    public static void cancel(Context context) {
        if (context == null) return;

        final Context appContext = context.getApplicationContext();
        // Posted to the same handler, so it runs after any vibrations already queued rather than
        // cutting ahead of them.
        getVibrationHandler().post(new Runnable() {
            @Override
            public void run() {
                Vibrator vibrator = getVibratorInstance(appContext);
                if (vibrator != null) {
                    try {
                        vibrator.cancel();
                    } catch (Exception e) {
                        // 忽略异常
                    }
                }
            }
        });
    }

    /**
     * 释放资源
     * 清理所有静态资源并重置缓存字段
     */
    public static void release() {
        synchronized (sThreadLock) {
            if (sVibrationHandler != null) {
                // Drops pending posts first, so quitSafely has nothing queued left to run. The
                // next vibrate or cancel then creates a fresh thread.
                sVibrationHandler.removeCallbacksAndMessages(null);
                sVibrationHandler = null;
            }
            if (sVibrationThread != null) {
                sVibrationThread.quitSafely();
                sVibrationThread = null;
            }
        }
        synchronized (sLock) {
            sVibrator = null;
        }
        // 重置缓存字段
        sCachedManufacturer = null;
        sCachedHasAmplitudeControl = null;
    }

    /**
     * 便捷方法：振动设备（使用默认强度）
     */
    public static void vibrate(Context context, long milliseconds) {
        // An amplitude of 0 is never raised by the adjustment and becomes DEFAULT_AMPLITUDE when
        // played.
        vibrate(context, milliseconds, 0);
    }

    /**
     * 判断设备是否支持振动强度控制 (Android 8.0+)
     *
     * @return 是否支持振动强度控制
     */
    public static boolean hasAmplitudeControl(Context context) {
        // Shares its cache with vibrateWithVibrationEffect, so whichever runs first decides the
        // value the other sees.
        if (sCachedHasAmplitudeControl != null) {
            return sCachedHasAmplitudeControl;
        }

        Vibrator vibrator = getVibratorInstance(context);
        // A missing Vibrator returns false without caching it, so a later call can still query the
        // hardware.
        if (vibrator == null) return false;

        try {
            sCachedHasAmplitudeControl = vibrator.hasAmplitudeControl();
            return sCachedHasAmplitudeControl;
        } catch (Exception e) {
            sCachedHasAmplitudeControl = false;
            return false;
        }
    }

    /**
     * 获取设备振动信息
     */
    public static String getDeviceInfo() {
        // Uses the raw Build values, not the lowercased manufacturer cached by getManufacturer.
        return "Manufacturer: " + Build.MANUFACTURER +
               ", Model: " + Build.MODEL +
               ", SDK: " + Build.VERSION.SDK_INT;
    }
}
