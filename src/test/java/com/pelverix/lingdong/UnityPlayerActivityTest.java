package com.pelverix.lingdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	@Test
	public void launchShowsThePlayerFullScreenAndRegistersSdkAndPush() {
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(ShadowLog.getLogsForTag("SFOnline").stream().anyMatch(l -> l.msg.equals("setLoginListener")));
		assertEquals("registerPush com.pelverix.lingdong", ShadowLog.getLogsForTag("XGPush").get(0).msg);
	}
}
