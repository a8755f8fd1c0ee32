// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the lock,
// length and index that ae's second decoder shares with the SDK's other classes. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

final class o {
    static final Object ﻐ = new Object();
    static int ﾇ;
    static int ﾒ;
}
