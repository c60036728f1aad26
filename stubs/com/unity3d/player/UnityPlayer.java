package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the game engine that loads this plug-in; the engine itself is not
 * part of this project. It holds the activity the game runs in and prints each message sent to the
 * game.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints, while Unity delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + "(" + message + ")");
    }
}
