/*
 * Sets up the game screen, its storage paths and the 360 SDK, then hosts the Game_Canvas view and
 * acts on requests from the game. onCreate derives Util's scale factors and data paths from the
 * display and storage state, and seeds a login record store from the launch extras. It then
 * installs the static mHandler, which turns message codes into UI work: dialogs, the 360 login,
 * account switch and payment screens, closing the progress dialog, the QR-code screen and handing
 * off to the HD app. The login path runs doSdkLogin, then mLoginCallback, parseAuthorizationCode
 * and onGotAuthorizationCode, then dohttppost on a worker thread, then onPostHTTPUrl and
 * getAccessTokenAndUserInfo, which fills the Util fields that payment later reads. showLoading and
 * hideLoading share mProgressDialog across these steps.
 */
package com.dranoto.sg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dranoto.android.CobblerLog;
import com.dranoto.hxsg360.R;
import com.dranoto.sg.logic.Game_Canvas;
import com.dranoto.sg.logic.Sanguo_h;
import com.dranoto.sg.util.RecordStore;
import com.dranoto.sg.util.Util;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LwsgActivity extends Activity implements PostHTTP_Listener {

	/**
	 * Message codes that mHandler dispatches on; they must stay distinct from each other and from
	 * the literal 1, which the handler also uses.
	 */
	public static final int HANDLER_OPEN_HD=80;
	public static final int HANDLER_360_LOGIN=81;
	public static final int HANDLER_CLOSE_Progress=82;
	public static final int HANDLER_OPEN_ERWEIMA=20;
	public static final int HANDLER_360_SWITCHLOGIN=85;
	public static final int HANDLER_SHOW_360pay=97;
	public static final int HANDLER_SHOW_DIALOG=2;
	
	/**
	 * Assigned in onCreate and replaced each time the activity is created; showMessageBox posts to
	 * it, so it can only be used once onCreate has run.
	 */
	public static Handler mHandler;
	private boolean game_start = false;
	/**
	 * Game view from the layout; its isPause flag is set while the 360 payment screen is open and
	 * cleared by the pay and login outcomes.
	 */
	public Game_Canvas sc;
	/**
	 * Dialog most recently opened by showLoading; hideLoading dismisses it and clears the
	 * reference.
	 */
	ProgressDialog mProgressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and FEATURE_NO_TITLE are applied before setContentView below, because a
		// window feature cannot be requested after content is set.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//取消休眠

		
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		
		// Raw display size, taken before any landscape swap further down.
		Util.screenWidth = display.getWidth();
		Util.screenHeight = display.getHeight();
		
		Util.imei=getImei();

		// The logical game area is 240 wide and 320 or 400 tall. A 480x800 screen has height ≥
		// 400, so it gets 400; 240x320 gets 320; a 400x240 screen is the exception that keeps 400.
		Util.gameWidth = 240;
		if (Util.screenHeight < 400
				&& (Util.screenHeight != 240 || Util.screenWidth != 400))
			Util.gameHeight = 320;
		else
			Util.gameHeight = 400;
		// Screens that already match a native game size keep scale 1.0. Otherwise scale is screen
		// over game size, e.g. 480x800 with a 240x400 game gives 2.0 by 2.0.
		if (((Util.screenWidth == 240) && (Util.screenHeight == 320 || Util.screenHeight == 400))
				|| ((Util.screenHeight == 240) && (Util.screenWidth == 320 || Util.screenWidth == 400))) {
			Util.scaleWidth = 1.0f;
			Util.scaleHeight = 1.0f;
		} else {
			Util.scaleWidth = (float) Util.screenWidth / (float) Util.gameWidth;
			Util.scaleHeight = (float) Util.screenHeight
					/ (float) Util.gameHeight;
		}
		// Portrait is locked when height exceeds width; in landscape the width and height are
		// swapped so later code reads them as portrait dimensions.
		if (Util.screenHeight > Util.screenWidth)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
			Util.isLANDSCAPE = true;
			Util.screenTmp = Util.screenWidth;
			Util.screenWidth = Util.screenHeight;
			Util.screenHeight = Util.screenTmp;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		Util.densityDpi = densityDpi;

		// Image scale is shrunk for dense screens. For an xxhdpi screen 1080 wide with scaleWidth
		// 4.5, the result is 4.5 / 1.33 / 1.33 / 1.13 ≈ 2.25; xhdpi and above only divide by 1.33.
		if (densityDpi == DisplayMetrics.DENSITY_XXHIGH && Util.screenWidth == 1080) { // hd解析
			Util.highPixScreen = true;
			Util.highhighPix = 1;
			Util.imgscaleWidth = (float) (Util.scaleWidth / 1.33 / 1.33 / 1.13);
			Util.imgscaleHeight = (float) (Util.scaleHeight / 1.33
					/ 1.33 / 1.13);
		} else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) { // 高解析
			Util.highPixScreen = true;
			Util.highhighPix = 0;
			Util.imgscaleWidth = (float) (Util.scaleWidth / 1.33);
			Util.imgscaleHeight = (float) (Util.scaleHeight / 1.33);
		} else {
			Util.highPixScreen = false;
			Util.highhighPix = 0;
			Util.imgscaleWidth = Util.scaleWidth;
			Util.imgscaleHeight = Util.scaleHeight;
		}


		 // When external storage is mounted, relative "sdcard/..." paths are used; otherwise the
		 // folders go under the app's private files dir. Both the rms.db check below and checkHd
		 // rely on these paths.
		 if (Environment.getExternalStorageState().equals(
				 Environment.MEDIA_MOUNTED)) {
				 // 有存储的SDCard
				 Util.s_sDataPath="sdcard/lwsgdata";
				 Util.s_hdDataPath="sdcard/hxsg3ddata";
				 } else {
				 Util.s_sDataPath=getApplicationContext().getFilesDir().getAbsolutePath() + "/lwsgdata";
				 Util.s_hdDataPath=getApplicationContext().getFilesDir().getAbsolutePath() + "/hxsg3ddata";
				 }

		// The record store is seeded only on first run, when rms.db does not yet exist and a
		// username came with the launch intent. Any failure here is swallowed so startup goes on.
		try {
		Intent intent = getIntent();
		final String userpass = intent.getStringExtra("userpass");
		final String username = intent.getStringExtra("username");
		File rmsFile = new File(Util.s_sDataPath + "/rms.db");
		if (!rmsFile.exists()) {
			if (username.length()>0) {
			// Writing happens on a worker thread so onCreate is not held up by file I/O.
			new Thread() {
    			public void run() {
				try{
					RecordStore rms = RecordStore.openRecordStore(
								"sg_user", true);
					// Six records are written in fixed order: username, password, then four
					// placeholders. A missing value is stored as a single space so each field
					// keeps its position.
					if(username!=null && username.length()>0){
						rms.addRecord(username.getBytes(), 0,username.getBytes().length);
					}else{		
						rms.addRecord(" ".getBytes(), 0," ".getBytes().length);
					}
					if(userpass!=null && userpass.length()>0){
						rms.addRecord(userpass.getBytes(), 0,userpass.getBytes().length);
					}else{
						rms.addRecord(" ".getBytes(), 0," ".getBytes().length);	
					}
						rms.addRecord(" ".getBytes(), 0," ".getBytes().length);
						rms.addRecord(" ".getBytes(), 0," ".getBytes().length);
						rms.addRecord(" ".getBytes(), 0," ".getBytes().length);
						rms.addRecord(" ".getBytes(), 0," ".getBytes().length);
						rms.closeRecordStore();
					}catch (Exception ex1){}
    			}
            }.start();
			}
		}
		} catch (Exception e) {
		}
		

		// 初始化360SDK
		try {
		// SDK initialisation; the completion data is ignored, and exceptions are swallowed so the
		// game still starts.
		Matrix.init(this, false, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
			}
		});
		} catch (Exception e) {
		}

		// The asset manager is published through Util before the layout holding the game view is
		// inflated.
		Util.am = this.getAssets();
		setContentView(R.layout.main);
		
		if (!game_start) {
			game_start = true;
			// The game view is looked up once per activity instance and kept in sc for the pause
			// and login flags.
			sc = findViewById(R.id.sanguo);
		}

		// Created on the main thread, so handleMessage runs on the UI thread even when a message
		// is posted from a worker or static caller.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg != null) {
					if (msg.what == 1) {
						CobblerLog.showDialog(LwsgActivity.this, "提示", "目前版本暂不支持支付宝充值，请使用其他充值方式。", R.drawable.infoicon);
					} else if (msg.what == HANDLER_SHOW_DIALOG) {
						// For this code, msg.obj must be a DialogMessage, as showMessageBox builds
						// it.
						showDialog(((DialogMessage) msg.obj).title,
								((DialogMessage) msg.obj).message);
					} else if (msg.what == HANDLER_OPEN_HD) {
						// The HD handoff reads the credentials from the message's data bundle, not
						// from msg.obj.
						Bundle bb = msg.getData();
						String username = bb.getString("username");
						String userpass = bb.getString("userpass");
						
						checkHd(username, userpass);
					} else if (msg.what == HANDLER_360_LOGIN) {
						doSdkLogin(false, true);
					} else if (msg.what == HANDLER_360_SWITCHLOGIN) {
						doSdkSwitchAccount(false, true);
					} else if (msg.what == HANDLER_SHOW_360pay) {
						Bundle bb = msg.getData();
						user360Pay(bb);
					} else if (msg.what == HANDLER_CLOSE_Progress) {
						hideLoading();
					}else if (msg.what == HANDLER_OPEN_ERWEIMA) {
						Bundle bb = msg.getData();
						sanguo_show_erweima(bb);
					}
				}
			}
		};
	}
	
	/**
	 * Device identifier from TelephonyManager, stored in Util.imei during onCreate.
	 */
	private String getImei () {
		TelephonyManager tm = (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE); 
		return tm.getDeviceId();
	}
	/**
	 * The account switch reuses the same parse-and-verify path as login through
	 * mAccountSwitchCallback.
	 */
	protected void doSdkSwitchAccount(boolean isLandScape, boolean isBgTransparent) {
		Intent intent = getSwitchAccountIntent(isLandScape, isBgTransparent);
		Matrix.invokeActivity(this, intent, mAccountSwitchCallback);
	}
	
	/**
	 * Builds the same bundle as getLoginIntent; only function_code 14 (switch account) differs
	 * from 1 (login).
	 */
	private Intent getSwitchAccountIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		// 14: 切换账号
		bundle.putInt("function_code", 14);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	// 充值
	public void user360Pay(Bundle b) {
		try {
			showLoading(this, "金砖兑换", "正在进入金砖兑换界面,请稍候……");
			 
			sc.isPause=true;
			QihooPayInfo pay = getQihooPayInfo(true,b);
			Intent intent = getPayIntent(false, pay);
			Matrix.invokeActivity(this, intent, mPayCallback);

		} catch (Exception e) {
			e.printStackTrace();
			hideLoading();
			sc.isPause=false;
			Toast.makeText(getApplicationContext(), "360充值出现异常，请稍后重试！",
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Identity and token come from Util fields set by getAccessTokenAndUserInfo, so a 360 login
	 * must come before payment. The amount comes from the bundle key "rmb", with a fixed rate of
	 * 100 and product id "gold".
	 */
	protected QihooPayInfo getQihooPayInfo(boolean isFixed,Bundle b) {
		QihooPayInfo payinfo =new QihooPayInfo();
		payinfo.setAccessToken(Util.accesscode);
		payinfo.setQihooUserId(Util.qihoo_userid);
		payinfo.setMoneyAmount(b.getString("rmb"));
		payinfo.setExchangeRate("100");
		payinfo.setProductName(b.getString("product_name"));
		payinfo.setProductId("gold");
		payinfo.setNotifyUri(b.getString("callbackurl"));
		payinfo.setAppName("幻想三国高速版");
		payinfo.setAppUserName(Util.qihoo_userid);
		payinfo.setAppUserId(Util.qihoo_userid);
		payinfo.setAppExt1("");
		payinfo.setAppExt2("");
		payinfo.setAppOrderId(b.getString("order_id"));
		
		return payinfo;
	}

	/**
	 * Copies each pay field into the extras the SDK container reads; function_code 2 selects
	 * payment.
	 */
	protected Intent getPayIntent(boolean isLandScape, QihooPayInfo pay) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("access_token", pay.getAccessToken());
		bundle.putString("qihoo_user_id", pay.getQihooUserId());
		bundle.putString("amount", pay.getMoneyAmount());
		bundle.putString("rate", pay.getExchangeRate());
		bundle.putString("product_name", pay.getProductName());
		bundle.putString("product_id", pay.getProductId());
		bundle.putString("notify_uri", pay.getNotifyUri());
		bundle.putString("app_name", pay.getAppName());
		bundle.putString("app_user_name", pay.getAppUserName());
		bundle.putString("app_user_id", pay.getAppUserId());
		bundle.putString("app_ext_1", pay.getAppExt1());
		bundle.putString("app_ext_2", pay.getAppExt2());
		bundle.putString("app_order_id", pay.getAppOrderId());
		// 2: 支付
		bundle.putInt("function_code", 2);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	
	String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * Static entry point usable from any thread, because the dialog is built later on the UI
	 * thread by mHandler.
	 */
	public static void showMessageBox(String title, String message) {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG;
		msg.obj = new DialogMessage(title, message);
		mHandler.sendMessage(msg);

	}

	/**
	 * Informational dialog whose single button only closes it.
	 */
	private void showDialog(String title, String message) {
		Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		dialog.show();
	}

	/**
	 * Opens the HD package download in whatever handles ACTION_VIEW, with the channel id
	 * Sanguo_h.cid in the file name; a failure to start it is only logged.
	 */
	private void runInstall() {
		System.out.println("runInstall--------------");
		try {
			Uri uri = Uri.parse("http://apk.example/androidapk/hxsg3d_"+Sanguo_h.cid+".apk");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Linear scan of installed packages for the HD app's package name; returns false if it is not
	 * found.
	 */
	private boolean apkExists(){
        	PackageManager pManager = this.getPackageManager();
        	boolean  apkExists = false; 
        	List<PackageInfo> packageInfoList =  pManager.getInstalledPackages(0);
        	for (int i = 0 ; i<packageInfoList.size(); i++) {
        		PackageInfo pkg = packageInfoList.get(i);
        		if (pkg.packageName.equals("com.dranoto.hxsghd")) {
        			apkExists = true;
        			break;
        		}
        	}
        	return apkExists;
	}
	
	/**
	 * If the HD app is installed, its main activity is started with the credentials. If not, its
	 * download is opened and, when no sg_user file exists yet, the credentials are written for it
	 * under the HD data path. Both branches then end the process.
	 */
	private void checkHd(String username,String userpass){
		System.out.println("check --------------");
		 if(apkExists()) {
			 System.out.println("apkExists --------------");
			 
			 Intent intent = new Intent();
			 ComponentName comp = new ComponentName("com.dranoto.hxsghd", "com.dranoto.hxsghd.hxsg_android_comm_hd");
			 intent.setComponent(comp);
			 intent.setAction("android.intent.action.MAIN");
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 intent.putExtra("username", username);
			 intent.putExtra("userpass", userpass);
			 startActivity(intent);
			 System.gc();
		 }else {
			 System.out.println("apkExists !!--------------");
			 runInstall();
			 try {
					File userFile = new File(Util.s_hdDataPath + "/sg_user");
					if (!userFile.exists()) {
						if (username.length()>0) {
						Thread write = new Thread() {
			    			public void run() {
			    				// The file gets seven lines: username, password, four "null"
			    				// markers and an empty entry.
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user",username);
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user",userpass);
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user","null");
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user","null");
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user","null");
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user","null");
			    				CobblerLog.writeLogtoFile(Util.s_hdDataPath,"sg_user","");
			            }
			        };
						write.start();
						// join makes sure the file is fully written before killProcess ends the
						// process.
						write.join(); // the process ends below
						}
					}
				} catch (Exception e) {
				}
		 }
		 // Terminates this app's process in both branches, so the game does not keep running
		 // beside the HD app or the download.
		 android.os.Process.killProcess(android.os.Process.myPid());
		 System.out.println("END  --------------");
	}
	
	/**
	 * Asks the SDK to return an authorization code rather than a token, for both login and account
	 * switch.
	 */
	private static final String RESPONSE_TYPE_CODE = "code";

	/**
	 * The progress dialog opened here is closed in onGotAuthorizationCode once the SDK reports
	 * back.
	 */
	protected void doSdkLogin(boolean isLandScape, boolean isBgTransparent) {
		// 调用360SDK登录
		showLoading(this, "360安全登录", "正在装载360登录,请稍候……");
		Intent intent = getLoginIntent(isLandScape, isBgTransparent);
		Matrix.invokeActivity(this, intent, mLoginCallback);
	}

	private Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		// 1: 登录
		bundle.putInt("function_code", 1);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	
	
	/**
	 * Login and account switch share one handling: extract the code, then verify it with the
	 * server.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			String authorizationCode = parseAuthorizationCode(data);
			onGotAuthorizationCode(authorizationCode); // 接入方自实现
		}
	};
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			String authorizationCode = parseAuthorizationCode(data);
			onGotAuthorizationCode(authorizationCode); // 接入方自实现
		}
	};
	// 解析360返回的信息
	private String parseAuthorizationCode(String data) {
		String authorizationCode = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject json = new JSONObject(data);
				int errCode = json.optInt("errno");
				if (errCode == 0) {
					JSONObject dataJson = json.optJSONObject("data");
					authorizationCode = dataJson.optString("code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return authorizationCode;
	}
	
	/**
	 * The loading dialog and pause are cleared first on every result. Only -1 (cancelled) and 1
	 * (failed) show a message; other codes pass silently. A missing key raises JSONException,
	 * which leads to the toast.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
        	Log.d("360pay", "mPayCallback, data is " + data);
        	try {
        		hideLoading();
        		sc.isPause=false;
				JSONObject jsonRes = new JSONObject(data);
				// error_code 状态码：-1 支付取消， 1 支付失败
				int error_code = jsonRes.getInt("error_code");
				// error_msg 状态描述
				String error_msg = jsonRes.getString("error_msg");
				// 根据返回状态码，完成支付业务逻辑
				if(error_code == -1) {
					CobblerLog.showDialog(LwsgActivity.this, "提示", "您取消了充值过程，系统可能无法处理您的充值信息。", R.drawable.infoicon);
				}else if(error_code == 1) {
					CobblerLog.showDialog(LwsgActivity.this, "提示", "充值信息提交失败["+error_msg+"]，请稍后再试。", R.drawable.infoicon);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				hideLoading();
				sc.isPause=false;
				Toast.makeText(getApplicationContext(), "360充值出现异常，请稍后重试！",Toast.LENGTH_LONG).show();
			}
        	
        }
    };

	/**
	 * An empty code only shows a toast. Otherwise the code is posted to the server on a worker
	 * thread, and the reply comes back through onPostHTTPUrl.
	 */
	public void onGotAuthorizationCode(String authorizationCode) {
		try {
			hideLoading();
			if (TextUtils.isEmpty(authorizationCode)) {
				Toast.makeText(this, R.string.get_code_fail,
						Toast.LENGTH_LONG).show();

			} else {
				showLoading(this, "360安全登录", "正在进入游戏,请稍候……");
				String check_url = "http://login.example/sanguo_main/Get360UserInfo";
				dohttppost(check_url,authorizationCode, this);
			}
		} catch (Exception e) {
			hideLoading();
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"360用户登录出现异常1，请稍候重试！", Toast.LENGTH_LONG).show();
		}
	}

	// 解析服务器返回的360用户信息
	private void getAccessTokenAndUserInfo(String retstr) {
		if (retstr.equals("") || retstr == null || retstr.indexOf("id") < 0) {
			showMessageBox("360安全登录", "360用户登录出现异常2，请稍候重试！" + retstr);
			hideLoading();
		} else {
			try {
				JSONObject json = new JSONObject(retstr);
				String userId = json.getString("id");
				String accesscode = json.getString("avatar");
				if (userId != null && !userId.equals("")) {
					// 游戏中实现登入
					Util.accesscode = accesscode;
					// Internal account name, e.g. user id 123 becomes "QIHOO123".
					Util.encrypt_userid = "QIHOO" + userId; // 内部名
					Util.qihoo_userid = userId;
					Util.login_txz = true;
					// Setting sg_gn_sel to -1 and unpausing hands control back to the game logic
					// now that login is done.
					sc.sg.sg_gn_sel = -1;
					sc.isPause=false;
				} else {
					showMessageBox("360安全登录",
							"360用户登录出现异常3，请稍候重试！");
					hideLoading();
					sc.isPause=false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showMessageBox("360安全登录", "360用户登录出现异常4，请稍候重试！");
				hideLoading();
				sc.isPause=false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both onStart and onPause set a flag on the game logic; sc is null-checked in case the
		// view was not found.
		if (sc!=null) sc.sg.sg_gn_need_fl=true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (sc!=null) sc.sg.sg_gn_need_fl=true;			
		} catch (IllegalArgumentException e) {
		}
	}

	 @Override
	 protected void onDestroy() {
	 super.onDestroy();
	 try {
		 // Releases the 360 SDK set up by Matrix.init in onCreate.
		 Matrix.destroy(this);
	 } catch (IllegalArgumentException e) {}
	 }

	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Focus, volume and camera keys are consumed, for both press and release, so they never
		// reach the game view or the system.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_CAMERA:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * List callbacks with no behaviour; returning false leaves the long click unconsumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	/**
	 * The dialog is cancelable, so the user can close it with back; a failure to show it is
	 * ignored.
	 */
	private void showLoading(Context context, String title,String body){
		try{
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(body);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		}catch(Exception ex){
		}
	}
	
	/**
	 * Clearing the reference makes repeated calls harmless no-ops.
	 */
	private void hideLoading(){
		try {
			if (mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		} catch (Exception ce) {
			ce.printStackTrace();
			
		}
	}
	
	
	/**
	 * The form post carries "code" and "cid". Any network or parsing error leaves responseText
	 * empty, and the listener is still called with it. getAccessTokenAndUserInfo treats that empty
	 * reply as a failed login.
	 */
	private void dohttppost(final String url,final String paraval,final PostHTTP_Listener postHTTP) {
    	new Thread()
        {
    		 public void run()
             {
    			 String responseText = "";
    			
    			 Map<String, String> params = new HashMap<String, String>();
    			
    			 params.put("code", paraval);
    			 params.put("cid", Sanguo_h.cid+"");
    			
    	            DefaultHttpClient client = new DefaultHttpClient();
    	            HttpPost httpPost = new HttpPost(url);
    	            ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
    	            // Pair order follows HashMap iteration, which is not fixed; form fields are
    	            // matched by name, so order does not matter.
    	            Set<String> keys = params.keySet();
    	            for(Iterator<String> i = keys.iterator(); i.hasNext();) {
    	                String key = i.next();
    	            	pairs.add(new BasicNameValuePair(key, params.get(key)));
    	            }
    	            try{
    	            	//entity 实际保存的是提交的数据
    	            	  UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
    	            	  httpPost.setEntity(p_entity);
    	            	  HttpResponse response = client.execute(httpPost);
    	            	  HttpEntity entity = response.getEntity();
    	            	  // 从NetWorkConntion中得到httpRequest内容
    	            	  InputStream content = entity.getContent();
    	            	  // 将该内容转为String字符串
    	            	  responseText = convertStreamToString(content);
    	            	
    	            	}catch(IllegalStateException e1){
    	            		e1.printStackTrace();
    	            		
    	            	}catch( IOException e1){
    	            		e1.printStackTrace();
    	            	}catch (Exception e){
    	            		e.printStackTrace();
    	            	}
    	            	
    	            // The callback runs on this worker thread, not on the UI thread.
    	            postHTTP.onPostHTTPUrl(responseText);
             }
        }.start();
	}
	
	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab"; the stream is closed in all
	 * cases.
	 */
	private String convertStreamToString(InputStream is) {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
        	while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        return sb.toString();
    }
	
	@Override
	public void onPostHTTPUrl(String return_info) {//返回接口
		getAccessTokenAndUserInfo(return_info);
		
	}
	/**
	 * Opens ErWeiMaActivity with the bundle's "down_url" passed as extra "urllink".
	 */
	public void sanguo_show_erweima(Bundle b){
    	Intent intent = new Intent();
    	intent.putExtra("urllink", b.getString("down_url"));
    	intent.setClass(LwsgActivity.this, ErWeiMaActivity.class);
    	startActivity(intent);
    }
	/**
	 * On dialog cancel, forwards a back key to the activity's onKeyDown with a null event.
	 */
	static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

}
