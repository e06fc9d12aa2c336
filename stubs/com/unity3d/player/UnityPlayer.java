/*
 * Stand-in for the Unity engine's UnityPlayer, which the game provides at run time: only the
 * activity that the game's scripts set before they call Unity3dHelper.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
