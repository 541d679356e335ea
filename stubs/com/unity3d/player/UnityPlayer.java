// Stand-in for Unity's player, not Unity: only the members that NativeUtil uses. A game's build
// brings Unity's own class, and the packaged jar leaves this one out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The game's main Activity, set when it is created. */
    public static Activity currentActivity;

    /** Writes what would reach the game object to the log under tag "Unity", e.g. NativeUtils.sendPrize(1|20|3). */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity's, reaches no game object; only logs.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
