// Stand-in for the ad-quality SDK (an ad service; of it the project holds only ae): ae's
// task that turns one event into its payload, numbered in sequence, and hands it to the listener.
// See README.md.
package com.ironsource.adqualitysdk.sdk.i;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

final class ae$5 implements Runnable {
    private final ae owner;
    private final String eventType;
    private final JSONObject eventData;
    private final JSONObject extendedData;
    private final boolean immediate;
    private final ae.b listener;

    ae$5(ae owner, String eventType, JSONObject eventData, JSONObject extendedData, boolean immediate,
          ae.b listener) {
        this.owner = owner;
        this.eventType = eventType;
        this.eventData = eventData;
        this.extendedData = extendedData;
        this.immediate = immediate;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ae.access$19600(owner);
            JSONObject payload = owner.ﻛ(eventData, false, true, immediate);
            if (extendedData != null) {
                for (Iterator<String> keys = extendedData.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    payload.put(key, extendedData.get(key));
                }
            }
            listener.onEventGenerated(payload);
        } catch (JSONException e) {
            l.ｋ("ae", "Event " + eventType + " was dropped", e);
        }
    }
}
