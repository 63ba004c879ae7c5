// Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): it keeps the current activity
// and hands each message for the game to the log under the tag "Unity", as "object.method(message)".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
