/*
 * Checks how the game activity connects the Unity player, the channel SDK, the push client and
 * Android services. It reads back what those classes log and what Robolectric records. Each test
 * gets a newly launched activity from setUp. log returns what was logged under the tags "Unity",
 * "SFOnline" and "XGPush", and loginNotices picks out the JSON login notices sent to the Unity
 * object DeviceHelper.
 */
package com.pelverix.lingdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.zalneria.MuTongBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		// SFOnlineHelper keeps its account in a static field, so it is cleared here; otherwise an
		// account set by an earlier test could make a login succeed.
		SFOnlineHelper.account = null;
		// setup() runs create, start, postCreate, resume and visible, so the work done at launch,
		// such as registering with the SDK and the push client, has already happened and been
		// logged before each test body.
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Returns only the message texts, in the order they were logged, so whole lists can be
	 * compared with assertEquals.
	 */
	private static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/**
	 * UnityPlayer.UnitySendMessage logs "object.method message", so this keeps only the lines for
	 * DeviceHelper.OnLoginNotify and parses the rest of each line as JSON; every other line logged
	 * under "Unity" is skipped.
	 */
	private static List<JSONObject> loginNotices() throws JSONException {
		List<JSONObject> notices = new ArrayList<>();
		for (String message : log("Unity"))
			if (message.startsWith("DeviceHelper.OnLoginNotify "))
				notices.add(new JSONObject(message.substring("DeviceHelper.OnLoginNotify ".length())));
		return notices;
	}

	@Test
	public void launchShowsThePlayerFullScreenAndRegistersSdkAndPush() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// SFOnlineHelper.login reports through the listener that setLoginListener stored, so the
		// login tests depend on this call having run at launch.
		assertTrue(log("SFOnline").contains("setLoginListener"));
		// registerPush logs the package name of the context it was given, so this shows that the
		// app's own context was passed.
		assertEquals("registerPush com.pelverix.lingdong", log("XGPush").get(0));
	}

	@Test
	public void lifecycleAndInputReachThePlayerAndSdk() {
		// Drops what was logged at launch, so the lists below start with the pause.
		ShadowLog.clear();
		// The expected order is the player's "pause" and then "resume", followed by the two input
		// events; the SDK should see only onPause and onResume.
		controller.pause().resume();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		List<String> unity = log("Unity");
		assertEquals(Arrays.asList("pause", "resume"), unity.subList(0, 2));
		// injectEvent logs the event's toString, which starts with its class name, so only the
		// prefix is compared.
		assertTrue(unity.get(2).startsWith("injectEvent KeyEvent"));
		assertTrue(unity.get(3).startsWith("injectEvent MotionEvent"));
		assertEquals(Arrays.asList("onPause", "onResume"), log("SFOnline"));
	}

	@Test
	public void loginNotifiesSuccessFailureAccountChangeAndLogout() throws JSONException {
		// Traced against the list of codes expected below: no account gives 2; u1 gives 1, and 1
		// again for the same user; switching to u2 gives 3 and then 1; the SDK's logout gives 0;
		// u1 logging in after that gives only 1, with no 3.
		activity.login("");
		SFOnlineHelper.account = new SFOnlineUser("u1", "t1", "c1", "p1");
		activity.login("");
		activity.login("");
		SFOnlineHelper.account = new SFOnlineUser("u2", "t2", "c1", "p1");
		activity.login("");
		// Calls the listener that the activity registered at launch, just as the SDK would report
		// a logout it started itself.
		SFOnlineHelper.loginListener.onLogout(null);
		SFOnlineHelper.account = new SFOnlineUser("u1", "t1", "c1", "p1");
		activity.login("");

		List<Integer> codes = new ArrayList<>();
		for (JSONObject notice : loginNotices())
			codes.add(notice.getInt("retCode"));
		assertEquals(Arrays.asList(2, 1, 1, 3, 1, 0, 1), codes);
		// Index 1 is the first successful login. Its param is a JSON string built from the user:
		// userid is the channel user id, sessionid the token, and appId the product code. The
		// spaces after the commas count, because this is a plain string comparison.
		assertEquals("{\"sdkType\":\"YILE_YIJIE_SDK_ANDROID\", \"userid\":\"u1\", \"sessionid\":\"t1\", \"channelId\":\"c1\", \"appId\":\"p1\"}",
				loginNotices().get(1).getString("param"));
	}

	@Test
	public void logoutLogsOutOfTheSdk() throws JSONException {
		SFOnlineHelper.account = new SFOnlineUser("u1", "t1", "c1", "p1");
		activity.login("");
		activity.logout();
		// Index 0 is the login's success notice; SFOnlineHelper.logout always answers through
		// onLogout, which should reach the game as retCode 0.
		assertEquals(0, loginNotices().get(1).getInt("retCode"));
	}

	@Test
	public void payReachesTheSdkInCentsWithAnOrderIdAndNeedsAServer() {
		// currencyAmount 6 should reach the SDK as 600, which is 6 times 100, with a count of 1.
		// The order id joins charguid, serverId and goodsResId with underscores and then two
		// numbers (r1_s2_g3_<n>_<n>), and the callback URL is logged empty.
		activity.Pay("{\"currencyAmount\":6,\"itemName\":\"Gems\",\"goodsResId\":\"g3\",\"charguid\":\"r1\",\"serverId\":\"s2\"}");
		// Without serverId this call should not reach pay at all, which is why exactly one pay
		// line is expected.
		activity.Pay("{\"currencyAmount\":6,\"itemName\":\"Gems\",\"goodsResId\":\"g3\",\"charguid\":\"r1\"}");
		List<String> pays = log("SFOnline").stream().filter(m -> m.startsWith("pay ")).collect(Collectors.toList());
		assertEquals(1, pays.size());
		assertTrue(pays.get(0), pays.get(0).matches("pay 600 Gems 1 r1_s2_g3_\\d+_\\d+ "));
		// SFOnlineHelper.pay always answers onFailed, yet no DeviceHelper message may reach Unity,
		// so a failed payment is expected to say nothing to the game.
		assertFalse(log("Unity").stream().anyMatch(m -> m.startsWith("DeviceHelper.")));
	}

	@Test
	public void roleReportsReachTheSdkWithDefaultsAndSkipUnknownOrIncompleteCalls() {
		String role = "\"zoneId\":\"z1\",\"zoneName\":\"Zone\",\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleCTime\":5,\"rolechangeTime\":6}";
		// An empty roleLevel is passed to setRoleData as it is, which gives the double space
		// below, but it becomes "1" in the setData JSON.
		activity.callFunction("{\"action\":\"createrole\",\"roleLevel\":\"\"," + role);
		// The entergame action should be reported to setData under the key enterServer.
		activity.callFunction("{\"action\":\"entergame\",\"roleLevel\":\"7\"," + role);
		activity.callFunction("{\"action\":\"levelup\",\"roleLevel\":\"8\"," + role);
		// An unknown action is expected to log nothing.
		activity.callFunction("{\"action\":\"dance\",\"roleLevel\":\"8\"," + role);
		// A levelup without roleLevel is expected to log nothing as well, so the list ends with
		// the first levelup.
		activity.callFunction("{\"action\":\"levelup\"," + role);
		List<String> sdk = log("SFOnline");
		// Fields the activity is expected to add: balance "0", vip "1" and a fixed party name.
		// rolechangeTime is renamed roleLevelMTime, and the key order is compared exactly.
		String data = "\"zoneId\":\"z1\",\"zoneName\":\"Zone\",\"balance\":\"0\",\"vip\":\"1\",\"partyName\":\"无帮派\",\"roleCTime\":5,\"roleLevelMTime\":6}";
		// Compares from the first setRoleData onward, which skips whatever the SDK logged at
		// launch.
		assertEquals(Arrays.asList(
				"setRoleData r1 Ann  z1 Zone",
				"setData createrole {\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"1\"," + data,
				"setRoleData r1 Ann 7 z1 Zone",
				"setData enterServer {\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"7\"," + data,
				"setRoleData r1 Ann 8 z1 Zone",
				"setData levelup {\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"8\"," + data),
				sdk.subList(sdk.indexOf("setRoleData r1 Ann  z1 Zone"), sdk.size()));
	}

	@Test
	public void deviceCallsGiveVersionBatteryAndWifi() {
		assertEquals("1.0", activity.GetVersion());

		// A level of 30 on a scale of 60 should read back as 50, a percentage (30 * 100 / 60); the
		// broadcast is only delivered once the main looper runs.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, activity.GetBatteryValue());

		// IsWifiConnected is expected to follow the type of the active network: true for
		// TYPE_WIFI, and false for TYPE_MOBILE even when it is connected.
		ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(activity.IsWifiConnected());
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(activity.IsWifiConnected());
	}

	@Test
	public void updateDownloadsOverWifiThenReportsProgressAndInstalls() {
		// Robolectric's download cursor gives sizes through getLong alone; a device's gives getInt too.
		ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
		// Replaces the download service on the activity's base context before DownloadApk looks it
		// up, so the cursor it queries can answer int reads; getSystemService below returns this
		// same object, so shadowOf still applies to it.
		context.setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(activity) {
			@Override
			public Cursor query(Query query) {
				return new CursorWrapper(super.query(query)) {
					@Override
					public int getInt(int column) {
						// The sizes set below, 25 and 100, fit in an int, so the cast keeps them
						// exact.
						return (int) getLong(column);
					}
				};
			}
		});
		activity.DownloadApk("{\"url\":\"http://127.0.0.1:8080/update.apk\",\"name\":\"update.apk\"}");
		// This second call, which has no name, is expected to enqueue nothing, as the request
		// count of 1 shows.
		activity.DownloadApk("{\"url\":\"http://127.0.0.1:8080/other.apk\"}");
		ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
		assertEquals(1, manager.getRequestCount());
		// mDownloadId is the static id of the request that DownloadApk enqueued; it is used here
		// and again for the removal at the end.
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(MuTongBaseActivity.mDownloadId));
		assertEquals(Uri.parse("http://127.0.0.1:8080/update.apk"), request.getUri());
		// The file should go under the public Downloads directory with the given name, and should
		// be allowed to download over Wi-Fi only.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "update.apk")), request.getDestination());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
		assertEquals("Game", request.getTitle());

		request.setBytesSoFar(25);
		request.setTotalSize(100);
		// 25 of 100 bytes should read back as the fraction 0.25, compared with no tolerance.
		assertEquals(0.25f, activity.QueryDownload(), 0f);

		activity.InstallApk();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath()
				+ "/download/update.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// After the download is removed, QueryDownload is expected to fall back to 0.
		activity.getSystemService(DownloadManager.class).remove(MuTongBaseActivity.mDownloadId);
		assertEquals(0f, activity.QueryDownload(), 0f);
	}

	@Test
	public void quitAsksFirstAndOnlyOkFinishes() {
		activity.Quit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle());
		assertEquals("Quit the game?", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// Cancel should close the dialog without finishing the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.Quit();
		// Each Quit builds a new dialog, so the latest one is the one clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitImmediateShowsItsMessageWithOkAlone() {
		activity.QuitImmediate("Server closed for maintenance");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server closed for maintenance", shadowOf(dialog).getMessage());
		// The negative button exists but is hidden, so OK, which finishes the activity, is the
		// only choice.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showToastShowsTheText() {
		// showToast is static, so a caller needs no activity of its own; the text is read back
		// from what Robolectric records.
		MuTongBaseActivity.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
