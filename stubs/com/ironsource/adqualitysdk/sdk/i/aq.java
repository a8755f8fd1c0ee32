// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the
// app's user. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

final class aq {
    private final String userId;

    aq(String userId) {
        this.userId = userId;
    }

    String ﻛ() {
        return userId;
    }
}
