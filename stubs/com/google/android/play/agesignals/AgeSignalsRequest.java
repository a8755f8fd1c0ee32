// Stand-in for Google Play's Age Signals library (a store service that no registry here
// serves; not rebuilt). See README.md.
package com.google.android.play.agesignals;

public class AgeSignalsRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
