// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): its clock.
// See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import android.os.SystemClock;

final class ju {
    /** Milliseconds since boot. */
    static long ﾒ() {
        return SystemClock.elapsedRealtime();
    }

    /** Wall-clock milliseconds. */
    static long ｋ() {
        return System.currentTimeMillis();
    }
}
