// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the
// settings that the SDK hands to its event builders. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

class as {
}
