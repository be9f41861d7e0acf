/*
 * Prints, for each script call, its return value and any activity start, new dialog or new toast
 * it caused, so the console output is the record of the session. lastDialog and lastToast carry
 * over between lines, so a dialog or toast still showing from an earlier call is not printed
 * again.
 */
package com.pelverix.lingdong;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, then plays the game's script: each line of the file named by
 * -Dcalls is "method [argument]", called on the running activity as Unity calls it (a method that
 * takes a string and is given none gets "").
 */
@RunWith(RobolectricTestRunner.class)
public class GameScript {
	@Test
	public void play() throws Exception {
		// Sends Android log output to the console, so what the player and SDK classes log appears
		// in between the printed results.
		ShadowLog.stream = System.out;
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		AlertDialog lastDialog = null;
		String lastToast = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty())
				continue;
			String[] call = line.trim().split(" ", 2);
			System.out.println("> " + line);
			// When several public methods share the name, the last one that getMethods lists wins;
			// a name with no match leaves null, and the run stops with a NullPointerException on
			// the next line.
			Method method = null;
			for (Method m : activity.getClass().getMethods())
				if (m.getName().equals(call[0]))
					method = m;
			// A method with parameters always gets exactly one string: the line "login" becomes
			// login(""), and "Pay {...}" passes the JSON text exactly as written.
			Object result = method.getParameterCount() == 0 ? method.invoke(activity)
					: method.invoke(activity, call.length > 1 ? call[1] : "");
			// Runs the work that the call posted to the main thread, so dialogs, toasts and
			// started activities exist before they are read below.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("returned: " + result);
			// getNextStartedActivity removes the intent it returns, so each start is printed only
			// once.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null)
				System.out.println("started: " + started.toUri(0));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != lastDialog)
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			lastDialog = dialog;
			String toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && !toast.equals(lastToast))
				System.out.println("toast: " + toast);
			lastToast = toast;
		}
	}
}
