// Stand-in for Unity's com.unity3d.player.UnityPlayer: only the two static members this plug-in
// uses. The engine itself is not rebuilt; a message sent to Unity is written to the log instead.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
