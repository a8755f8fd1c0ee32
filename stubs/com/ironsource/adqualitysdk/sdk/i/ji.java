// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): where it
// keeps what it knows of the device. The SDK's collection of that data is not held, so its
// parts stay empty. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

final class ji {
    private static final ji INSTANCE = new ji();
    private final ij deviceData = new ij();

    static ji ﾇ() {
        return INSTANCE;
    }

    ij ﻛ() {
        return deviceData;
    }
}
