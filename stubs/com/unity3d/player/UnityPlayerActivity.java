// Stand-in for the Unity engine (the host program, not rebuilt): the game's activity, whose
// content is the surface that the engine renders to. See README.md.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SurfaceView(this));
        UnityPlayer.currentActivity = this;
    }
}
