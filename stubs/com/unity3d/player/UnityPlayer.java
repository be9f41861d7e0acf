// Stand-in for the Unity engine's player view: the engine itself is not here, so this view shows
// nothing and logs (tag "Unity") what the activity hands to it.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/**
	 * Only logs here, unlike Unity, where this sends the message to the named GameObject's method
	 * in the engine.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.d("Unity", object + "." + method + " " + message);
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public void pause() {
		Log.d("Unity", "pause");
	}

	public void resume() {
		Log.d("Unity", "resume");
	}

	public void quit() {
		Log.d("Unity", "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d("Unity", "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d("Unity", "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.d("Unity", "injectEvent " + event);
		return false;
	}
}
