// Stand-in for the channel SDK, a sign-in and billing service that is not here. Each call logs its
// arguments (tag "SFOnline"). Login answers with the account a test puts in `account`, else fails;
// logout always succeeds; payment always answers unpaid; exit has no screen of its own.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class SFOnlineHelper {
	private static final String TAG = "SFOnline";
	public static SFOnlineUser account;
	public static SFOnlineLoginListener loginListener;

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate");
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public static void onRestart(Activity activity) {
		Log.d(TAG, "onRestart");
	}

	public static void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		Log.d(TAG, "setLoginListener");
		loginListener = listener;
	}

	public static void login(Activity activity, Object customParams) {
		Log.d(TAG, "login " + customParams);
		if (account != null)
			loginListener.onLoginSuccess(account, customParams);
		else
			loginListener.onLoginFailed("no account", customParams);
	}

	public static void logout(Activity activity, Object customParams) {
		Log.d(TAG, "logout " + customParams);
		loginListener.onLogout(customParams);
	}

	public static void pay(Context context, int unitPrice, String itemName, int count,
			String cpOrderId, String callbackUrl, SFOnlinePayResultListener listener) {
		Log.d(TAG, "pay " + unitPrice + " " + itemName + " " + count + " " + cpOrderId + " " + callbackUrl);
		listener.onFailed("unpaid");
	}

	public static void setRoleData(Context context, String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName) {
		Log.d(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	public static void setData(Context context, String key, String value) {
		Log.d(TAG, "setData " + key + " " + value);
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		Log.d(TAG, "exit");
		listener.onNoExiterProvide();
	}
}
