// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the key
// under which an event may carry its own time. The SDK hides its text like ae's strings, so it
// stays unset here and no event carries one. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

final class ik {
    static String ﱡ;
}
