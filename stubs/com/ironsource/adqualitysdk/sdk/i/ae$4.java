// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): ae's
// task that turns a batch of stored events into payloads and hands each to the listener.
// See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import org.json.JSONArray;
import org.json.JSONException;

final class ae$4 implements Runnable {
    private final ae owner;
    private final boolean onDisconnect;
    private final JSONArray eventsArray;
    private final ae.b listener;

    ae$4(ae owner, boolean onDisconnect, JSONArray eventsArray, ae.b listener) {
        this.owner = owner;
        this.onDisconnect = onDisconnect;
        this.eventsArray = eventsArray;
        this.listener = listener;
    }

    @Override
    public void run() {
        ae.access$20400(owner);
        for (int n = 0; n < eventsArray.length(); n++) {
            try {
                listener.onEventGenerated(owner.ﻛ(eventsArray.getJSONObject(n), onDisconnect, false, false));
            } catch (JSONException e) {
                l.ｋ("ae", "Stored event " + n + " was dropped", e);
            }
        }
    }
}
