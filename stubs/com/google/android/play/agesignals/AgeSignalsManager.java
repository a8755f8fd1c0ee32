// Stand-in for Google Play's Age Signals library (a store service that no registry here
// serves; not rebuilt). With no Play Store on this device it fails, as Play's library does;
// setAnswer sets what Play would answer instead. The answer comes later on the main thread,
// through Play services' real Task. See README.md.
package com.google.android.play.agesignals;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class AgeSignalsManager {
    private static AgeSignalsResult answer;
    private static Exception failure;

    /** Play answers result if it is not null, else failure, else that it has no Play Store. */
    public static void setAnswer(AgeSignalsResult result, Exception error) {
        answer = result;
        failure = error;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        final TaskCompletionSource<AgeSignalsResult> source = new TaskCompletionSource<>();
        final AgeSignalsResult result = answer;
        final Exception error = failure != null ? failure
                : new IllegalStateException("PLAY_STORE_NOT_FOUND: no Play Store on this device");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result != null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }
}
