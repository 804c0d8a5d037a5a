// Stand-in for the Unity engine's player class (a host engine, not available here): only the
// current activity the game's Java code reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
