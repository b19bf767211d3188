// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. The host sets
// currentActivity; UnitySendMessage prints each call and queues it, as Unity would deliver it to
// the game object's method, for the example and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

    public static Activity currentActivity;

    // Each call as "gameObject.methodName(message)", in the order they were sent.
    public static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String call = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage: " + call);
        messages.add(call);
    }
}
