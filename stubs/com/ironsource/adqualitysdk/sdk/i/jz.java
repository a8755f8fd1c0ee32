// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): joins the
// parts of the device data into one object. See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

final class jz {
    static JSONObject ﾇ(JSONObject... parts) {
        JSONObject joined = new JSONObject();
        for (JSONObject part : parts) {
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    joined.put(key, part.get(key));
                } catch (JSONException ignored) {
                    // a key taken from the part always has a value
                }
            }
        }
        return joined;
    }
}
