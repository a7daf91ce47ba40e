/*
 * Stand-in for Unity's UnityPlayerActivity: an Activity that makes itself UnityPlayer's current
 * activity. It stays out of the jar, since a Unity build brings the real one.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
