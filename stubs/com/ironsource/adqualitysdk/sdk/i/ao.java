// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): its state.
// The app's initialisation of the SDK, which sets it, is not held, so no flag is set and no
// user is known. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

final class ao {
    private static final ao INSTANCE = new ao();
    private boolean flagged;
    private aq user;

    static ao ﾒ() {
        return INSTANCE;
    }

    boolean ヮ() {
        return flagged;
    }

    aq ﮉ() {
        return user;
    }
}
