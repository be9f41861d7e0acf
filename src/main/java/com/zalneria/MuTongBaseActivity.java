/*
 * Base native activity that bridges a Unity player to platform services. Public entry points such
 * as login, Pay, logout and switchAccount forward to abstract do hooks that a channel subclass
 * implements, and results go back as JSON through UnityPlayer.UnitySendMessage to the
 * "DeviceHelper" object. onInit must run first: it sets mContext, used by GetExternalFilesDir and
 * OpenUrl, and starts the receiver behind GetBatteryValue. DownloadApk records the manager, id and
 * file name that QueryDownload and InstallApk read later. Exit requests go through SFOnlineHelper
 * and fall back to a local confirmation dialog.
 */
package com.zalneria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class MuTongBaseActivity extends NativeActivity {

	static {
		// Runs once when the class is initialised, before any instance or onInit call.
		System.loadLibrary("Bugly");
	}

    public static final String TAG = "MUTONG";

	/**
	 * Starts at a random value in [0, 100000), so suffixes from separate launches are unlikely to
	 * line up; the field is shared by all instances.
	 */
	private static long sOrderIdCounter = (long)(100000 * Math.random());
	/**
	 * Prefix "ord", current millis 123 and counter 42 give "ord_123_42", and the counter moves on
	 * to 43.
	 */
	protected String generateCPOrderId(String cpOrderPrefix) {
		return cpOrderPrefix + "_" + System.currentTimeMillis() + "_" + sOrderIdCounter++;
	}
	/**
	 * Sets mContext, which GetExternalFilesDir and OpenUrl dereference, so it must be called
	 * before them; it also registers the battery receiver once per call.
	 */
	protected void onInit(Bundle savedInstanceState){
		mContext = getApplicationContext();
		// 屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 启动BUG全局捕获
		CrashReport.initCrashReport(getApplicationContext());
		// 电池监控
		monitorBatteryState();
		//信鸽推送初始化
		XGPushManager.registerPush(mContext);
		String channel = "";
		// A missing metaData bundle or a lookup failure is caught and printed, leaving channel as
		// an empty string.
		try {
			PackageManager pm = this.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("channelName");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getNoticeUrl() {
		return doGetNoticeUrl();
	}

	abstract protected String doGetSDKType();

	abstract protected boolean doIsSDKReady();

	abstract protected void doLogin(String openApi);

	abstract protected void doLogout();

	abstract protected void doOpenUserCenter(String openApi);

	abstract protected void doPay(String payMessage);

	abstract protected String doGetNoticeUrl();

	abstract protected String doGetServerListUrl();

	abstract protected String doGetVersionUrl();

	abstract protected void doSwitchAccount();

	/**
	 * Resolves a string resource by name at runtime; an unknown name yields id 0, and getString
	 * then throws Resources.NotFoundException.
	 */
	protected String getString(String name) {
		return getResources().getString(
				getResources().getIdentifier(name, "string", getPackageName()));
	}

	abstract protected void initSDK();

	protected void NotifyLoginStatusChange(int retCode, String userId,
			String userName, String errorMsg) {
		try {
			// The message carries only retCode and errorMsg, the latter under the key "param".
			JSONObject loginInfoObject = new JSONObject();

			loginInfoObject.put("retCode", retCode);
			loginInfoObject.put("param", errorMsg);

			UnityPlayer.UnitySendMessage("DeviceHelper", "OnLoginNotify",
					loginInfoObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void NotifyRecharge(String cpOrderId, double orderAmount) {
		try {
			JSONObject rechargeInfoObject = new JSONObject();
			// The CP order id travels under the key "goodsId".
			rechargeInfoObject.put("goodsId", cpOrderId);
			rechargeInfoObject.put("rechargeValue", orderAmount);
			UnityPlayer.UnitySendMessage("DeviceHelper", "OnRechargeNotify",
					rechargeInfoObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected abstract void onCallFunction(String message);

	protected abstract void onExit();

	/**
	 * Returns bytes downloaded divided by total bytes for mDownloadId, e.g. 500 of 1000 gives 0.5.
	 * The defaults {0, -1, 0} give 0 / -1 = -0.0 when no row matches. It relies on DownloadApk
	 * having set mDownloadManager.
	 */
	public float QueryDownload() {
		int[] bytesAndStatus = new int[] { 0, -1, 0 };
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(mDownloadId);
		Cursor c = null;
		try {
			c = mDownloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				bytesAndStatus[0] = c.getInt(c
						.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = c.getInt(c
						.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				bytesAndStatus[2] = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			// Closes the cursor even when a column lookup throws.
			if (c != null)
				c.close();
		}
		return (float) bytesAndStatus[0] / bytesAndStatus[1];
	}

	/**
	 * cancelable true shows the generic tip with OK and Cancel. false shows mQuitInfo with only
	 * OK, so the single way out is to exit.
	 */
	private void ShowExitDialog(boolean cancelable) {
		AlertDialog alertDlg = new AlertDialog.Builder(this).create();
		alertDlg.setTitle(getString("mt_exitdialog_title"));
		alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(
				"mt_exitdialog_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The subclass exit hook runs before the activity finishes.
						onExit();
						finish();
					}
				});

		alertDlg.setMessage(cancelable ? getString("mt_exitdialog_tip")
				: mQuitInfo);

		if (cancelable) {
			alertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(
					"mt_exitdialog_cancle"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		// Blocks dismissal by back or outside touch, so only a button closes the dialog.
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	/**
	 * Static, so it is kept across instances; it stays 0 until DownloadApk enqueues a request.
	 */
	public static long mDownloadId = 0;

	/**
	 * Posts to the UI thread of the activity Unity currently tracks, so callers may use it from
	 * any thread.
	 */
	public static void showToast(final String content) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, content,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * When getExternalFilesDir returns null, it builds the usual app-specific path under primary
	 * external storage instead. If both fail, it returns "".
	 */
	public String GetExternalFilesDir() {
		String path = "";
		File extDir = mContext.getExternalFilesDir(null);

		if (extDir != null) {
			path = extDir.getAbsolutePath();
		} else {
			File sdCardDir = Environment.getExternalStorageDirectory();
			if (sdCardDir != null) {
				path = sdCardDir.getAbsolutePath() + "/Android/data/"
						+ this.getPackageName() + "/files";
			}
		}
		return path;
	}

	/**
	 * Expects JSON such as {"url":"...","name":"a.apk"}; a missing key makes getString throw, so
	 * malformed input is logged and nothing is queued.
	 */
	public void DownloadApk(String apkUrl) {
		String url = null;
		String name = null;
		try {
			JSONObject jsonObject = new JSONObject(apkUrl);
			url = jsonObject.getString("url");
			name = jsonObject.getString("name");
			if (url == null || name == null) {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		mDownloadApkName = name;
		mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		// The file lands in the public Downloads directory under name; the request may run only
		// over Wi-Fi.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
		request.setTitle(getAppTitle());
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The returned id is what QueryDownload later filters on.
		mDownloadId = mDownloadManager.enqueue(request);
	}

	public String GetAppName() {
		// Lazily caches whichever activity Unity reports as current.
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}

		return mActivity.getPackageName();
	}

	public String GetVersion() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}

		String version = "";

		try {
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
			// Stays "" if the package cannot be found.
			version = pi.versionName;
		} catch (NameNotFoundException e) {
		}

		return version;
	}

	public String GetAppPackageName()
    {
        return getPackageName();
    }

	/**
	 * Posted to mHandler, so the install intent starts on the handler's thread; any failure is
	 * logged instead of thrown.
	 */
	public void InstallApk() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					String strPath = "file://" + Environment.getExternalStorageDirectory().getPath() + "/download/" + mDownloadApkName;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(strPath),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		};
		mHandler.post(r);
	}

	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * activity.
	 */
	Handler mHandler = new Handler();

	/**
	 * Starts WebViewActivity with the address in the "url" extra, which WebViewActivity.onCreate
	 * reads without a null check.
	 */
	public void OpenUrl(final String url) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(mContext, WebViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		};

		mHandler.post(r);
	}

	/**
	 * True only when an active network exists and it is Wi-Fi; a missing service or no active
	 * network gives false.
	 */
	public boolean IsWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		}
		return false;

	}

	public int GetBatteryValue() {
		return mBatteryValue;
	}

	/**
	 * Keeps mBatteryValue as a percentage: level 45 with scale 50 gives 90. Invalid extras leave
	 * the previous value, which starts at 100.
	 */
	private void monitorBatteryState() {
		mBatteryLevelRcvr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				if (rawlevel >= 0 && scale > 0) {
					mBatteryValue = (rawlevel * 100) / scale;
				}
			}
		};
		mBatteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryLevelRcvr, mBatteryLevelFilter);
	}

	private String mQuitInfo;
	/**
	 * On the UI thread, asks the channel exit flow first. With no channel exit UI, it shows the
	 * cancelable dialog. A successful SDK exit runs onExit and finishes, and an unsuccessful one
	 * leaves the activity running.
	 */
	public void Quit() {
	    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				SFOnlineHelper.exit(UnityPlayer.currentActivity,
						new SFOnlineExitListener() {
							@Override
							public void onNoExiterProvide() {
								ShowExitDialog(true);
							}

							@Override
							public void onSDKExit(boolean isExitSuccess) {
								if (isExitSuccess) {
									onExit();
									finish();
								}
							}
						});

			}
		});
	}

	public void QuitImmediate(String quitInfo) {
		// Stored before posting so that ShowExitDialog(false) can show it as the message.
		mQuitInfo = quitInfo;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SFOnlineHelper.exit(UnityPlayer.currentActivity,
						new SFOnlineExitListener() {
							@Override
							public void onNoExiterProvide() {
							    Log.d(TAG, "onNoExiterProvide");
								ShowExitDialog(false);
							}

							@Override
							public void onSDKExit(boolean isExitSuccess) {
                                Log.d(TAG, "onSDKExit");
								if (isExitSuccess) {
									onExit();
									finish();
								}
							}
						});
			}
		});
	}

	abstract protected String getAppTitle();

	/**
	 * These public methods pass their arguments unchanged to the abstract hooks the subclass
	 * supplies.
	 */
	public void callFunction(String message) {
		onCallFunction(message);
	}

	public void Pay(String payMessage) {
		doPay(payMessage);
	}

	public void login(String openApi) {
		doLogin(openApi);
	}

	public void OpenUserCenter(String openApi) {
		doOpenUserCenter(openApi);
	}

	public void logout() {
		doLogout();
	}

	// 子类可以重写
	public String getServerListUrl() {
		return doGetServerListUrl();
	}

	// 子类可以重写
	public String getVersionUrl() {
		return doGetVersionUrl();
	}

	public void switchAccount() {
		doSwitchAccount();
	}

	// 子类可以重写
	public String getSDKType() {
		return doGetSDKType();
	}

	// 子类可以重写
	public boolean isSDKReady() {
		return doIsSDKReady();
	}

	public void setChannel(String channel) {
		// channelId reads "mt_chanel" until this is called.
		channelId = channel;
	}

	public String getChannel() {
		return channelId;
	}

	Context mContext = null;

	private Activity mActivity;
	private DownloadManager mDownloadManager = null;
	private String mDownloadApkName = null;

	BroadcastReceiver mBatteryLevelRcvr = null;
	IntentFilter mBatteryLevelFilter = null;
	int mBatteryValue = 100;

	String channelId = "mt_chanel";

	/**
	 * Parses accountId, accountName, level and serverName; a missing key or a non-integer level
	 * throws JSONException, which is printed.
	 */
	public void syncTalkingDataAccountInfo(String openApi) {
		try {
			JSONObject object = new JSONObject(openApi);
			String accountId = object.getString("accountId");
			String accountName = object.getString("accountName");
			int gameLevel = object.getInt("level");
			String gameServer = object.getString("serverName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty here; a subclass may override it.
	 */
	public void talkingData_onChargeRequest(String orderId, String iapId,
											double price, String currencyType, double virtualCurrencyAmount,
											String paymentType) {
	}

	public void talkingData_onChargeSuccess(String orderId) {
	}
}
