/*
 * Hosts the Unity player as the activity's content view and bridges it to the SFOnlineHelper
 * channel SDK for login, payment and role reporting. onCreate builds the player, then runs onInit
 * and initSDK, and the lifecycle callbacks are forwarded to the player, the helper or both. Login
 * results come back through a listener that tracks the current channel user id in userId and
 * reports status codes through NotifyLoginStatusChange. Game requests arrive as JSON strings in
 * doPay and onCallFunction, which parse them and pass payment details or role data on to the
 * helper. Parse failures are printed and dropped.
 */
package com.pelverix.lingdong;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zalneria.MuTongBaseActivity;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerNativeActivity extends MuTongBaseActivity {
	static {
		// Loads the named native library once, when the class is first initialized, before any
		// instance exists.
		System.loadLibrary("Bugly");
	}
    	@Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    
	/**
	 * Passes the role's identity, level and zone straight to the helper; onCallFunction calls it
	 * just before each setData call.
	 */
	private void setRoleData(String roleId,
			String roleName,String roleLevel,
			String zoneId, String zoneName){
		SFOnlineHelper.setRoleData(this, roleId, roleName, roleLevel, zoneId, zoneName);
	}
	/**
	 * Builds a JSON object of the role fields and sends it to the helper under eventID. Empty
	 * strings get defaults, so roleLevel "" and balance "" are sent as "1" and "0". A null string
	 * makes equals throw, and the catch below only prints it, so nothing is sent.
	 */
	private void setData(String eventID, String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName, String balance,
			String vip, String partyName, long roleCTime, long roleLevelMTime) {
		try {
			JSONObject object = new JSONObject();
			object.put("roleId", roleId);
			object.put("roleName", roleName);
			if(roleLevel.equals(""))
				object.put("roleLevel", "1");	
			else
				object.put("roleLevel", roleLevel);
			object.put("zoneId", zoneId);
			object.put("zoneName", zoneName);
			if(balance.equals(""))
				object.put("balance", "0");
			else
				object.put("balance", balance);
			if(vip.equals(""))
				object.put("vip", "1");
			else
				object.put("vip", vip);
			// The default party name is a fixed placeholder text; onCallFunction always passes an
			// empty party name, so this default is what it sends.
			if(partyName.equals(""))
				object.put("partyName", "无帮派");
			else
				object.put("partyName", partyName);
			object.put("roleCTime", roleCTime);
			object.put("roleLevelMTime", roleLevelMTime);
		SFOnlineHelper.setData(this, eventID, object.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
    /**
     * Created in onCreate; the key, touch and lifecycle overrides here all use it, so none of them
     * may run before onCreate.
     */
    protected UnityPlayer mUnityPlayer;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Events with ACTION_MULTIPLE go straight to the player; all others take normal dispatch,
		// where unhandled key events end in onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
    }

	Context mContext = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before super.onCreate and setContentView add
        // content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Clears any surface callback so the window keeps its own surface; RGBX_8888 selects a
        // 32-bit pixel format with no alpha channel.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mContext = this.getApplicationContext();

        // make sure that the screen is on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mUnityPlayer = new UnityPlayer(this);
        // The player's settings decide full screen; if the key is absent, the default true hides
        // the status bar.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The player becomes the whole content view and takes focus so key events reach it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        
		// onInit and initSDK run only after the player exists, so code they trigger can use
		// mUnityPlayer.
		onInit( savedInstanceState );
		initSDK();
    }
    
    @Override protected void onExit(){ 
    	Log.d(TAG, "game EXIT");
    }
    @Override protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
	}
    @Override protected void onDestroy ()
    {
        // The player shuts down before the activity's own teardown, and the helper is told last.
        mUnityPlayer.quit();
        super.onDestroy();
		SFOnlineHelper.onDestroy(this);
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Pause order is activity, then player, then helper.
        mUnityPlayer.pause();
		SFOnlineHelper.onPause(this);
    }

    // This ensures the layout will be correct.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override protected void onStop()
    {
        super.onStop();
		SFOnlineHelper.onStop(this);
    }

    @Override protected void onRestart()
    {
        super.onRestart();
		SFOnlineHelper.onRestart(this);
    }

    // pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

	/**
	 * Channel user id of the current login; empty means nobody is logged in. The listener compares
	 * it with each new login to spot an account change.
	 */
	String userId = "";
	
    @Override protected void initSDK() {
        // mSDKInit makes helper setup and listener registration happen once per activity instance,
        // even if initSDK is called again.
        if (!mSDKInit) {
        	SFOnlineHelper.onCreate(this);
        	SFOnlineHelper.setLoginListener(this, new SFOnlineLoginListener() {
                @Override
                public void onLoginSuccess(SFOnlineUser sfOnlineUser,Object customParams) {
                    String userIdString = sfOnlineUser.getChannelUserId(); 
                    Log.d(TAG, "userIdString = " + userIdString + "  userId = " + userId);

                    // a different account logged in over an existing one
                    if(!userId.equals(userIdString) && !userId.equals("")) {
                    	NotifyLoginStatusChange(3, "", "", "");
                    }
                    userId = userIdString;

                    String sessionId = sfOnlineUser.getToken();
                    String channelId = sfOnlineUser.getChannelId();
                    String appId = sfOnlineUser.getProductCode();
					// Packs the SDK type, user id, token, channel id and product code into a JSON
					// string, which goes to the game with status 1.
					String result = String.format("{\"sdkType\":\"%s\", \"userid\":\"%s\", \"sessionid\":\"%s\", \"channelId\":\"%s\", \"appId\":\"%s\"}", getSDKType(), userIdString, sessionId, channelId, appId);
                	NotifyLoginStatusChange(1, "", "", result);
                    Log.d(TAG, "login success loginParam=" + result);
                }

                @Override
                public void onLoginFailed(String loginParam, Object customParams) {
                	// Failure (status 2) and logout (status 0) both clear userId, so the next
                	// login counts as a fresh one and sends no status 3.
                	userId = "";
                	NotifyLoginStatusChange(2, "", "", "");
                    Log.d(TAG, "login fail loginParam=" + loginParam);
                }

            
                @Override
                public void onLogout(Object customParams) {
                	NotifyLoginStatusChange(0, "", "", "");
                    Log.d(TAG, "logout fail success");
                    userId = "";
                }

            });
            mSDKInit = true;
        }
    }
    
    public void FbFeed(String info){

    }
    
    public void tutorialCompleteEvent(){
    }
    
    public void roleCreationEvent(){
    }


    @Override protected String getAppTitle(){
    		// Looks up the string resource named app_name in this package by its name, not by a
    		// generated id.
    		return getResources().getString(getResources().getIdentifier("app_name", "string", this.getPackageName()));
    }
    @Override protected String doGetServerListUrl(){
    		return "http://login.game.example/game/channel/serverlist.php";
    }
    @Override protected String doGetVersionUrl() {
    		return "http://login.game.example/game/channel/version.php";
    }
    @Override protected String doGetNoticeUrl() {
    		return "http://login.game.example/game/channel/notice.php";
    }
    /**
     * mSDKReady starts true and no method shown here changes it, so this reports ready from the
     * start.
     */
    @Override protected boolean doIsSDKReady(){
		return mSDKReady;
    }
    @Override protected String doGetSDKType(){
		return "YILE_YIJIE_SDK_ANDROID";
    }
    protected void doOpenMarket(){
    }
    @Override protected void doLogin(String extra)
    {
    		Log.d(TAG, "doLogin");
            // The helper call is posted to the UI thread, so doLogin works from whichever thread
            // calls it. The result arrives later through the login listener, not as a return
            // value.
            runOnUiThread(new Runnable() { @Override public void run() {SFOnlineHelper.login(UnityPlayerNativeActivity.this, "Login");} });
    }
    @Override protected void doLogout() {
    		Log.d(TAG, "dologout");
        // Posted to the UI thread like doLogin; nothing is returned here.
        runOnUiThread(new Runnable() { @Override public void run() { SFOnlineHelper.logout(UnityPlayerNativeActivity.this, "LoginOut"); }});
    }

    @Override protected void doSwitchAccount(){
    	}
    @Override protected void doOpenUserCenter(String extra){
    	
    }  
    
    /**
     * Set once initSDK has created the helper and registered the listener.
     */
    boolean mSDKInit = false;
    boolean mLogin = false;
    boolean mSDKReady = true;
    @Override protected void doPay(String cpInfo)
    {
    		Log.d(TAG, "dopay");
    		try {
    			// cpInfo must hold currencyAmount, itemName, goodsResId, charguid and serverId.
    			// Any missing or mistyped field throws JSONException, which is printed, and no
    			// payment starts.
    			JSONObject object = new JSONObject(cpInfo);
    			// The amount is scaled by 100 before it goes to the helper, e.g. currencyAmount 6
    			// becomes 6 * 100 = 600.
    			int money = object.getInt("currencyAmount") * 100;
    			String product_name = object.getString("itemName");
    			String goodsResId = object.getString("goodsResId");
    			String roleId = object.getString("charguid");
                String serverId = object.getString("serverId");
                // The order prefix joins the role, server and goods ids with underscores, e.g.
                // "r1", "s2" and "g3" give "r1_s2_g3". generateCPOrderId turns it into the order
                // id passed to pay.
                String cpOrderPrefix = roleId + "_" + serverId + "_" + goodsResId;
    			
                // Pays for a count of 1 with an empty extra string. The result callbacks only log
                // and tell the game nothing.
                SFOnlineHelper.pay(UnityPlayerNativeActivity.this, money, product_name, 1,
                        generateCPOrderId(cpOrderPrefix), "", new SFOnlinePayResultListener(){
                            @Override
                            public void onSuccess(String sfOrderNo) {
                            	Log.d(TAG, "pay success");
                                
                            }

                            @Override
                            public void onOderNo(String sfOrderNo) {
                            	Log.d(TAG, "pay OderNo:" + sfOrderNo);
                            }

                            @Override
                            public void onFailed(String paramString) {
                            	Log.d(TAG, "pay Failed:" + paramString);
                            }
                        	});
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    }

	/**
	 * info is a JSON object whose action picks the branch, and actions other than createrole,
	 * entergame and levelup are ignored. Each branch reads the same seven fields and reports the
	 * role data, then the event. A missing field throws JSONException before either helper call.
	 */
	@Override protected void onCallFunction(String info){
		try {
			JSONObject object = new JSONObject(info);
			String action = object.getString("action");
			if(action.equals("createrole") ){
		    	Log.d(TAG, "创建角色");
				String zoneId = object.getString("zoneId");
				String zoneName = object.getString("zoneName");
		    	String roleId = object.getString("roleId");
		    	String roleName = object.getString("roleName");
		    	String roleLevel = object.getString("roleLevel");
				// The times are read as int and widened to long for setData.
				long rolecTime = object.getInt("roleCTime");
				long rolechangeTime = object.getInt("rolechangeTime");
				setRoleData(roleId, roleName, roleLevel, zoneId, zoneName);
				// balance, vip and partyName are passed empty, so setData fills in its defaults.
				setData("createrole",roleId, roleName,  roleLevel, zoneId, zoneName,
                        "", "", "", rolecTime, rolechangeTime);
			}else if(action.equals("entergame") ){
		    	Log.d(TAG, "进入游戏");
				String zoneId = object.getString("zoneId");
				String zoneName = object.getString("zoneName");
				String roleId = object.getString("roleId");
				String roleName = object.getString("roleName");
				String roleLevel = object.getString("roleLevel");
				long rolecTime = object.getInt("roleCTime");
				long rolechangeTime = object.getInt("rolechangeTime");
				setRoleData(roleId, roleName, roleLevel, zoneId, zoneName);
				// The entergame action is reported under the event id enterServer, while the other
				// two branches use their action name as the event id.
				setData("enterServer", roleId, roleName, roleLevel, zoneId, zoneName,
						"", "", "", rolecTime, rolechangeTime);
			}else if(action.equals("levelup") ){
		    	Log.d(TAG, "等级变化");
				String zoneId = object.getString("zoneId");
				String zoneName = object.getString("zoneName");
				String roleId = object.getString("roleId");
				String roleName = object.getString("roleName");
				String roleLevel = object.getString("roleLevel");
				long rolecTime = object.getInt("roleCTime");
				long rolechangeTime = object.getInt("rolechangeTime");
				setRoleData(roleId, roleName, roleLevel, zoneId, zoneName);
				setData("levelup",roleId, roleName,  roleLevel, zoneId, zoneName,
						"", "", "", rolecTime, rolechangeTime);
			} 	
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override protected void onStart() {super.onStart();}
    @Override protected void onResume() {
    	super.onResume();
        mUnityPlayer.resume();
        // Resume order matches onPause: activity, player, then helper.
        SFOnlineHelper.onResume(this);
    }
    
	@Override public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
