// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which no registry serves.
// It holds only the member the plug-in calls and hands each message on as a log line
// under the tag "UnityPlayer": "<gameObject>.<methodName>: <message>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Nothing reaches a game object here, unlike Unity, which calls the named method on the named
     * GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
