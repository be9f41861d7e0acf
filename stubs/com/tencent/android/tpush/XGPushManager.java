// Stand-in for the push service's client: it registers nothing and logs the package it was given.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {
	public static void registerPush(Context context) {
		Log.d("XGPush", "registerPush " + context.getPackageName());
	}
}
