// Stand-in for the Unity engine (the host program, not rebuilt): the activity that the game
// runs in, which the plug-in reads by reflection. See README.md.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
