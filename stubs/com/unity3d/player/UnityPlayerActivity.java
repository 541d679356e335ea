// Stand-in for Unity's player Activity, not Unity: its creation makes it UnityPlayer.currentActivity,
// as Unity's player does when the game's main Activity starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's also builds the player view here.
        UnityPlayer.currentActivity = this;
    }
}
