// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the four
// parts of what the SDK knows of the device. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import org.json.JSONObject;

final class ij {
    private final JSONObject first = new JSONObject();
    private final JSONObject second = new JSONObject();
    private final JSONObject third = new JSONObject();
    private final JSONObject fourth = new JSONObject();

    JSONObject ﾒ() {
        return first;
    }

    JSONObject ﻐ() {
        return second;
    }

    JSONObject ｋ() {
        return third;
    }

    JSONObject ﾇ() {
        return fourth;
    }
}
