/*
 * Wraps the Google Play Age Signals client and reports outcomes to an AgeRatingCallback as JSON
 * strings. The constructor creates the client once. If that fails, the field stays null,
 * isEligible returns false and requestAgeSignals answers at once with error -1. A request
 * completes asynchronously: success becomes a resultType 0 object with an ageRange, or resultType
 * 3 when no user status is present. Failures are classified by matching text in the exception and
 * sent as resultType 2 with a code, a retry flag and a suggested resolution.
 */
package com.zensaza.agerating;

import android.content.Context;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Manager for Google Play Age Signals API
 */
public class AgeRatingNativeManager {

    private static final String TAG = "AgeRating";

    // Result codes
    private static final int RESULT_SUCCESS = 0;
    /**
     * Values written to the JSON "resultType" key.
     */
    private static final int RESULT_CANCELLED = 1;
    private static final int RESULT_ERROR = 2;
    private static final int RESULT_NOT_AVAILABLE = 3;

    // Verification status codes
    private static final int STATUS_UNKNOWN = 0;
    /**
     * Status values sent to the callback, distinct from the native ones below.
     */
    private static final int STATUS_VERIFIED = 1;
    private static final int STATUS_SUPERVISED = 2;
    private static final int STATUS_SUPERVISED_PENDING = 3;
    private static final int STATUS_SUPERVISED_DENIED = 4;
    private static final int STATUS_DECLARED = 5;

    // Native status codes from Google
    private static final int NATIVE_STATUS_VERIFIED = 0;
    /**
     * Values read from result.userStatus(); mapVerificationStatus converts them.
     */
    private static final int NATIVE_STATUS_SUPERVISED = 1;
    private static final int NATIVE_STATUS_SUPERVISED_PENDING = 2;
    private static final int NATIVE_STATUS_SUPERVISED_DENIED = 3;
    private static final int NATIVE_STATUS_UNKNOWN = 4;

    private final Context context;
    /**
     * Stays null when client creation fails; every request path checks it first.
     */
    private AgeSignalsManager ageSignalsManager;

    public AgeRatingNativeManager(Context context) {
        // The application context is kept, so the manager holds no reference to a shorter-lived
        // context passed in.
        this.context = context.getApplicationContext();
        try {
            this.ageSignalsManager = AgeSignalsManagerFactory.create(this.context);
            Log.d(TAG, "AgeSignalsManager created successfully");
        } catch (Exception e) {
            // Only logged; the null field is what later requests detect.
            Log.e(TAG, "Failed to create AgeSignalsManager: " + e.getMessage());
        }
    }

    /**
     * Request age signals from Google Play
     * 请求 Google Play 获取用户年龄信号
     */
    public void requestAgeSignals(AgeRatingCallback callback) {
        if (ageSignalsManager == null) {
            // Sent as retryable with code -1, the same code used for an unavailable API.
            sendErrorResponse(callback, -1,
                    "AgeSignalsManager not initialized", true);
            return;
        }

        try {
            AgeSignalsRequest request = AgeSignalsRequest.builder().build();

            // Returns immediately; exactly one of the two listeners later delivers the result to
            // the callback.
            ageSignalsManager.checkAgeSignals(request)
                    .addOnSuccessListener(result -> {
                        handleAgeSignalsResult(result, callback);
                    })
                    .addOnFailureListener(e -> {
                        handleAgeSignalsError(e, callback);
                    });

        } catch (Exception e) {
            Log.e(TAG, "Error requesting age signals: " + e.getMessage());
            // -100 matches no case in getSuggestedResolution, so the generic hint is attached.
            sendErrorResponse(callback, -100, e.getMessage(), true);
        }
    }

    /**
     * Check if device is eligible
     */
    public boolean isEligible() {
        // Only reports whether the client was created, not whether the user has age data.
        return ageSignalsManager != null;
    }

    /**
     * Handle successful age signals result
     */
    private void handleAgeSignalsResult(AgeSignalsResult result, AgeRatingCallback callback) {

        try {
            JSONObject response = new JSONObject();
            response.put("platform", "android");
            // Overwritten with RESULT_NOT_AVAILABLE below when there is no user status.
            response.put("resultType", RESULT_SUCCESS);

            JSONObject ageRange = new JSONObject();
            Integer userStatus = result.userStatus();             // nullable

            // If userStatus is null, AgeRange is basically not usable
            if (userStatus == null) {
                response.put("resultType", RESULT_NOT_AVAILABLE);
                response.put("message", "User status is null, age information not available");
                // The early reply carries resultType 3 and a message, with no ageRange object.
                callback.onResult(response.toString());
                return;
            }

            // Build AgeRange JSON
            ageRange.put("status", mapVerificationStatus(userStatus));

            // Verified users are reported as 18+ without reading ageLower / ageUpper
            if (userStatus == NATIVE_STATUS_VERIFIED) {
                // Example: native status 0 gives {"status":1,"ageLower":18,"ageUpper":null}.
                ageRange.put("ageLower", 18);
                ageRange.put("ageUpper", JSONObject.NULL);
            } else {
                Integer ageLowerObj = result.ageLower();              // nullable
                Integer ageUpperObj = result.ageUpper();              // nullable
                if (ageLowerObj != null) {
                    ageRange.put("ageLower", ageLowerObj);
                } else {
                    // JSONObject.NULL keeps the key present with a JSON null, where a plain null
                    // would drop it.
                    ageRange.put("ageLower", JSONObject.NULL);
                }

                if (ageUpperObj != null) {
                    ageRange.put("ageUpper", ageUpperObj);
                } else {
                    ageRange.put("ageUpper", JSONObject.NULL);
                }
            }

            // Optional fields
            String installId = result.installId();
            if (installId != null) {
                ageRange.put("installId", installId);
            }

            Date approvalDate = result.mostRecentApprovalDate();
            if (approvalDate != null) {
                // Locale.US keeps the digits ASCII; the date is formatted in the device's default
                // time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                ageRange.put("mostRecentApprovalDate", sdf.format(approvalDate));
            }

            response.put("ageRange", ageRange);

            Log.d(TAG, "Age signals received: " + response.toString());
            callback.onResult(response.toString());

        } catch (JSONException e) {
            Log.e(TAG, "JSON error: " + e.getMessage());
            // A serialization failure is reported as a non-retryable -100 error.
            sendErrorResponse(callback, -100,
                    "JSON serialization error: " + e.getMessage(), false);
        }
    }

    /**
     * Handle age signals error
     */
    private void handleAgeSignalsError(Exception e, AgeRatingCallback callback) {
        // Stays -100 and non-retryable when no pattern below matches.
        int code = -100;
        String message = e.getMessage();
        // toString includes the exception class and message, so both are searched.
        String exceptionStr = e.toString();
        boolean isRetryable = false;

        // 根据异常文本判断具体的错误类型
        // "-1" must end at a non-word character, so an internal error's -100 keeps its own code.
        if (exceptionStr.contains("API_NOT_AVAILABLE") || exceptionStr.matches("(?s).*-1\\b.*")) {
            // Branches are tested in order and the first match wins, so a string with several
            // codes takes the earliest one listed.
            code = -1;
            isRetryable = true;
        } else if (exceptionStr.contains("PLAY_STORE_NOT_FOUND") || exceptionStr.contains("-2")) {
            code = -2;
            isRetryable = true;
        } else if (exceptionStr.contains("NETWORK_ERROR") || exceptionStr.contains("-3")) {
            code = -3;
            isRetryable = true;
        } else if (exceptionStr.contains("PLAY_SERVICES_NOT_FOUND") || exceptionStr.contains("-4")) {
            code = -4;
            isRetryable = true;
        } else if (exceptionStr.contains("CANNOT_BIND_TO_SERVICE") || exceptionStr.contains("-5")) {
            code = -5;
            isRetryable = true;
        } else if (exceptionStr.contains("PLAY_STORE_VERSION_OUTDATED") || exceptionStr.contains("-6")) {
            code = -6;
            isRetryable = true;
        } else if (exceptionStr.contains("PLAY_SERVICES_VERSION_OUTDATED") || exceptionStr.contains("-7")) {
            code = -7;
            isRetryable = true;
        } else if (exceptionStr.contains("CLIENT_TRANSIENT_ERROR") || exceptionStr.contains("-8")) {
            code = -8;
            isRetryable = true;
        } else if (exceptionStr.contains("APP_NOT_OWNED") || exceptionStr.contains("-9")) {
            code = -9;
            // APP_NOT_OWNED is the only recognised code marked non-retryable.
            isRetryable = false;
        }

        Log.e(TAG, "Age signals error: " + code + " - " + message);
        sendErrorResponse(callback, code, message, isRetryable);
    }

    /**
     * Send error response
     */
    private void sendErrorResponse(AgeRatingCallback callback, int code,
                                   String message, boolean isRetryable) {
        try {
            JSONObject response = new JSONObject();
            response.put("platform", "android");
            response.put("resultType", RESULT_ERROR);

            JSONObject error = new JSONObject();
            // mapErrorCode returns its input, so "code" and "nativeCode" always hold the same
            // number.
            error.put("code", mapErrorCode(code));
            error.put("nativeCode", code);
            // A null message makes put remove the key, so "message" is then absent from the error
            // object.
            error.put("message", message);
            error.put("isRetryable", isRetryable);
            error.put("suggestedResolution", getSuggestedResolution(code));

            response.put("error", error);
            callback.onResult(response.toString());

        } catch (JSONException e) {
            // If the JSON cannot be built, the callback is not called at all.
            Log.e(TAG, "Failed to create error response: " + e.getMessage());
        }
    }

    /**
     * Get suggested resolution based on error code
     * 根据错误码获取建议的解决方案
     */
    private String getSuggestedResolution(int nativeErrorCode) {
        // Known codes -1 to -9 get specific hints; anything else, including -100, gets the generic
        // one.
        switch (nativeErrorCode) {
            case -1: // API_NOT_AVAILABLE
                return "请更新 Google Play 商店应用";
            case -2: // PLAY_STORE_NOT_FOUND
                return "请安装或启用 Google Play 商店";
            case -3: // NETWORK_ERROR
                return "请检查网络连接";
            case -4: // PLAY_SERVICES_NOT_FOUND
                return "请安装、更新或启用 Google Play 服务";
            case -5: // CANNOT_BIND_TO_SERVICE
                return "请更新 Google Play 商店应用或稍后重试";
            case -6: // PLAY_STORE_VERSION_OUTDATED
                return "请更新 Google Play 商店应用";
            case -7: // PLAY_SERVICES_VERSION_OUTDATED
                return "请更新 Google Play 服务";
            case -8: // CLIENT_TRANSIENT_ERROR
                return "请稍后重试";
            case -9: // APP_NOT_OWNED
                return "请从 Google Play 获取应用";
            default:
                return "请稍后重试，如果问题持续请联系支持";
        }
    }

    /**
     * Map Google Play error codes to our error codes
     */
    private int mapErrorCode(int nativeErrorCode) {
        // Direct mapping
        return nativeErrorCode;
    }

    /**
     * Map Google verification status to our status codes
     */
    private int mapVerificationStatus(int nativeStatus) {
        switch (nativeStatus) {
            case NATIVE_STATUS_VERIFIED:
                return STATUS_VERIFIED;
            case NATIVE_STATUS_SUPERVISED:
                return STATUS_SUPERVISED;
            case NATIVE_STATUS_SUPERVISED_PENDING:
                return STATUS_SUPERVISED_PENDING;
            case NATIVE_STATUS_SUPERVISED_DENIED:
                return STATUS_SUPERVISED_DENIED;
            case NATIVE_STATUS_UNKNOWN:
                return STATUS_UNKNOWN;
            default:
                // Unrecognised native values are reported as unknown rather than rejected.
                return STATUS_UNKNOWN;
        }
    }
}
