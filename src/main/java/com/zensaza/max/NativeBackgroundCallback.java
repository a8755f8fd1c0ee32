package com.zensaza.max;

/**
 * Implemented by the game's scripts and handed to NativeUnityPlugin.setBackgroundCallback. Each
 * ad event arrives as one JSON object whose "name" field tells the event.
 */
public interface NativeBackgroundCallback {
    void onEvent(String json);
}
