/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity is the host program and is not
 * rebuilt here: only the field that this project reads is kept. Unity sets it to the game's
 * activity; the example and the tests set it themselves.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
