// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the lock
// and index that ae's first decoder shares with the SDK's other classes. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

final class i {
    static final Object ﾇ = new Object();
    static int ﻐ;
}
