// Stand-in for Google Play's Age Signals library (a store service that no registry here
// serves; not rebuilt). See README.md.
package com.google.android.play.agesignals;

import android.content.Context;

public class AgeSignalsManagerFactory {
    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
