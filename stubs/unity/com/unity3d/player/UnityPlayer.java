/*
 * Stand-in for Unity's UnityPlayer: the SDK compiles and runs against it, but it stays out of the
 * jar, since a Unity build brings the real one. It logs each message under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        // Unlike Unity, no GameObject method runs; only the log line is written.
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
