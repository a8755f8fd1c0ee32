// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): its log.
// See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import android.util.Log;

final class l {
    static void ｋ(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
