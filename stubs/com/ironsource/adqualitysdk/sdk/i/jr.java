// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): the base
// of its event builders. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class jr {
    jr(Context context, as settings, long disconnectTimeout) {
    }

    /** Starts an event's payload: a copy of the event's own data. */
    JSONObject ﻛ(JSONObject eventData, boolean onDisconnect, boolean withDeviceInfo, boolean immediate)
            throws JSONException {
        return eventData == null ? new JSONObject() : new JSONObject(eventData.toString());
    }
}
