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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.zalneria.MuTongBaseActivity;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		SFOnlineHelper.account = null;
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
	}

	private static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void launchShowsThePlayerFullScreenAndRegistersSdkAndPush() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(log("SFOnline").contains("setLoginListener"));
		assertEquals("registerPush com.pelverix.lingdong", log("XGPush").get(0));
	}

	@Test
	public void updateDownloadsOverWifiThenReportsProgressAndInstalls() {
		// Robolectric's download cursor gives sizes through getLong alone; a device's gives getInt too.
		ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
		context.setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(activity) {
			@Override
			public Cursor query(Query query) {
				return new CursorWrapper(super.query(query)) {
					@Override
					public int getInt(int column) {
						return (int) getLong(column);
					}
				};
			}
		});
		activity.DownloadApk("{\"url\":\"http://127.0.0.1:8080/update.apk\",\"name\":\"update.apk\"}");
		activity.DownloadApk("{\"url\":\"http://127.0.0.1:8080/other.apk\"}");
		ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
		assertEquals(1, manager.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(MuTongBaseActivity.mDownloadId));
		assertEquals(Uri.parse("http://127.0.0.1:8080/update.apk"), request.getUri());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "update.apk")), request.getDestination());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
		assertEquals("Game", request.getTitle());

		request.setBytesSoFar(25);
		request.setTotalSize(100);
		assertEquals(0.25f, activity.QueryDownload(), 0f);

		activity.InstallApk();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath()
				+ "/download/update.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void quitAsksFirstAndOnlyOkFinishes() {
		activity.Quit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle());
		assertEquals("Quit the game?", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.Quit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitImmediateShowsItsMessageWithOkAlone() {
		activity.QuitImmediate("Server closed for maintenance");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server closed for maintenance", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
