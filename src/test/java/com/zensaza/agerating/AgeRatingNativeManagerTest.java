/*
 * Checks how AgeRatingNativeManager turns a Play Age Signals answer or failure into the JSON it
 * hands its callback. ask sets the stub's static answer, makes a request through a new manager,
 * runs the main looper so the posted Task completes, and parses what came back. A success gives
 * resultType 0 with an ageRange, a missing user status gives resultType 3 with a message, and a
 * failure gives an error object whose code is read from the exception text.
 */
package com.zensaza.agerating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgeRatingNativeManagerTest {

    /** Sets what Play answers, asks through a new manager and returns the JSON it gives back. */
    private static JSONObject ask(AgeSignalsResult result, Exception failure) throws Exception {
        // The answer is static in the stub, so each call replaces the one before it for every
        // manager.
        AgeSignalsManager.setAnswer(result, failure);
        AgeRatingNativeManager manager = new AgeRatingNativeManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.isEligible());
        String[] answer = new String[1];
        manager.requestAgeSignals(json -> answer[0] = json);
        // The stub completes its Task on a later main-looper turn, so the callback must not have
        // run yet, which proves the answer is asynchronous.
        assertNull("answered before the request returned", answer[0]);
        // Idling runs the posted completion and then the manager's listener, which fills
        // answer[0].
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(answer[0]);
    }

    @Test
    public void verifiedAndSupervisedUsersGiveTheirAgeRange() throws Exception {
        // A verified user aged 21 to 30 comes back as status 1 with ageLower 18 and no upper
        // bound, so only adulthood is reported and the actual range is not.
        JSONObject verified = ask(new AgeSignalsResult(0, 21, 30, null, null), null);
        assertEquals(0, verified.getInt("resultType"));
        JSONObject range = verified.getJSONObject("ageRange");
        assertEquals(1, range.getInt("status"));
        assertEquals(18, range.getInt("ageLower"));
        assertTrue(range.isNull("ageUpper"));

        // A supervised user, Play status 1, maps to status 2. The range 13 to 15 and the install
        // id pass through, and the approval time is formatted as a year-month-day string.
        JSONObject supervised = ask(new AgeSignalsResult(1, 13, 15, "install-7",
                new GregorianCalendar(2026, Calendar.MARCH, 5, 12, 0).getTime()), null);
        assertEquals(0, supervised.getInt("resultType"));
        range = supervised.getJSONObject("ageRange");
        assertEquals(2, range.getInt("status"));
        assertEquals(13, range.getInt("ageLower"));
        assertEquals(15, range.getInt("ageUpper"));
        assertEquals("install-7", range.getString("installId"));
        assertEquals("2026-03-05", range.getString("mostRecentApprovalDate"));
    }

    @Test
    public void nullUserStatusIsNotAvailable() throws Exception {
        // A null user status gives resultType 3 with a non-empty message and no ageRange.
        JSONObject response = ask(new AgeSignalsResult(null, 13, 15, null, null), null);
        assertEquals(3, response.getInt("resultType"));
        assertFalse(response.getString("message").isEmpty());
        assertFalse(response.has("ageRange"));
    }

    @Test
    public void failuresAreMappedFromTheExceptionText() throws Exception {
        // The text NETWORK_ERROR maps to code -3, reported both as code and nativeCode, and it
        // counts as retryable.
        JSONObject error = ask(null, new Exception("NETWORK_ERROR")).getJSONObject("error");
        assertEquals(-3, error.getInt("code"));
        assertEquals(-3, error.getInt("nativeCode"));
        assertTrue(error.getBoolean("isRetryable"));
        assertEquals("请检查网络连接", error.getString("suggestedResolution"));

        // APP_NOT_OWNED maps to -9 and is not retryable.
        error = ask(null, new Exception("APP_NOT_OWNED")).getJSONObject("error");
        assertEquals(-9, error.getInt("code"));
        assertFalse(error.getBoolean("isRetryable"));

        // Text that matches no known error gives resultType 2, the error code -100, and no retry.
        JSONObject response = ask(null, new Exception("something else"));
        assertEquals(2, response.getInt("resultType"));
        assertEquals(-100, response.getJSONObject("error").getInt("code"));
        assertFalse(response.getJSONObject("error").getBoolean("isRetryable"));

        // An internal error's code begins with -1 but is not -1.
        error = ask(null, new Exception("-100: internal error")).getJSONObject("error");
        assertEquals(-100, error.getInt("code"));
        assertFalse(error.getBoolean("isRetryable"));

        // With no answer set, this device has no Play Store.
        error = ask(null, null).getJSONObject("error");
        assertEquals(-2, error.getInt("code"));
        assertTrue(error.getBoolean("isRetryable"));
    }
}
