/*
 * Drives LwsgActivity under Robolectric. Each test builds the activity through a fresh controller,
 * then pokes it through its static handler, key events, lifecycle steps or public callbacks. It
 * checks what the activity left in Util, in views, started intents, dialogs or files. Handler
 * messages run only when the test steps the main looper, while sign-in results depend on a real
 * local HTTP server, so those checks poll. Util and the server are static, so values carry from
 * test to test within a run.
 */
package com.dranoto.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dranoto.hxsg360.R;
import com.dranoto.sg.logic.Sanguo_h;
import com.dranoto.sg.util.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import server.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LwsgActivityTest {

	private ActivityController<LwsgActivity> controller;

	@BeforeClass
	public static void startLoginServer() throws Exception {
		// Started once for the class on port 80; LoginServer.start returns early on repeat calls,
		// so one server and its lastAnswer serve every test.
		LoginServer.start(80);
	}

	private LwsgActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume; the controller is kept for
		// the later lifecycle steps.
		controller = Robolectric.buildActivity(LwsgActivity.class, intent).setup();
		return controller.get();
	}

	/** The game's part: hands a message to the activity, which handles it. */
	private static void handle(int what, Bundle data) {
		Message msg = Message.obtain(LwsgActivity.mHandler, what);
		msg.setData(data);
		msg.sendToTarget();
		// With the main looper paused, posted work waits: runOneTask runs just the next queued
		// task (this message when nothing else is pending), and anything the handler posts waits
		// for idle().
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), then checks once more under assertTrue
		// so a timeout fails the test.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	private static ShadowAlertDialog latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Bundle account() {
		Bundle b = new Bundle();
		b.putString("username", "liubei");
		b.putString("userpass", "secret");
		return b;
	}

	@Test
	public void startShowsGameCanvasAndWorksOutScreen() {
		LwsgActivity activity = start(new Intent());
		assertSame(activity.findViewById(R.id.sanguo), activity.sc);
		// On the test device's 320×470 screen at 160 dpi: scaleWidth is 320 over a 240 base, about
		// 1.333, and imgscaleHeight is 470 over gameHeight 400, 1.175.
		assertEquals(320, Util.screenWidth);
		assertEquals(470, Util.screenHeight);
		assertEquals(400, Util.gameHeight);
		assertEquals(320f / 240f, Util.scaleWidth, 1e-6);
		assertEquals(470f / 400f, Util.imgscaleHeight, 1e-6);
		assertEquals(160, Util.densityDpi);
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/lwsgdata", Util.s_sDataPath);
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void accountHandedOverIsStoredInRecordStore() throws Exception {
		start(new Intent().putExtras(account()));
		File db = new File(Util.s_sDataPath, "rms.db");
		List<String> expected = Arrays.asList("liubei", "secret", " ", " ", " ", " ");
		// The expected records are name, password and four single spaces in id order; polling lets
		// them land after start returns.
		waitFor(() -> readRecords(db, "sg_user").equals(expected));
	}

	private static List<String> readRecords(File db, String store) {
		List<String> records = new ArrayList<>();
		if (db.exists()) {
			// Opened read-only; an SQLiteException yields an empty or partial list instead of an
			// error, so waitFor simply retries.
			try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor c = d.rawQuery("SELECT data FROM records WHERE store = ? ORDER BY id", new String[] { store })) {
				while (c.moveToNext()) {
					records.add(new String(c.getBlob(0)));
				}
			} catch (SQLiteException stillBeingWritten) {
			}
		}
		return records;
	}

	@Test
	public void messageBoxesShowAlerts() {
		start(new Intent());
		LwsgActivity.showMessageBox("标题", "内容");
		// idle() runs the queued main-thread work first, so the dialog exists before it is read.
		idle();
		assertEquals("标题", latestAlert().getTitle().toString());
		assertEquals("内容", latestAlert().getMessage().toString());

		// Message 1 carries no data; it must raise an alert with the infoicon drawable and a fixed
		// payment notice.
		handle(1, null);
		assertEquals(R.drawable.infoicon, latestAlert().getIconId());
		assertTrue(latestAlert().getMessage().toString().contains("支付宝"));
	}

	@Test
	public void closeProgressDismissesLoading() {
		LwsgActivity activity = start(new Intent());
		ProgressDialog loading = new ProgressDialog(activity);
		loading.show();
		idle();
		// The test plants its own showing dialog in the public field so the close message has
		// something to dismiss.
		activity.mProgressDialog = loading;
		handle(LwsgActivity.HANDLER_CLOSE_Progress, null);
		assertFalse(loading.isShowing());
	}

	@Test
	public void focusCameraAndVolumeKeysAreSwallowed() {
		LwsgActivity activity = start(new Intent());
		// Focus, camera and both volume keys must be consumed (true); an ordinary key such as A is
		// passed on (false).
		for (int key : new int[] { KeyEvent.KEYCODE_FOCUS, KeyEvent.KEYCODE_CAMERA,
				KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP }) {
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		}
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void startAndPauseAskForRedrawAndDestroyEnds() {
		LwsgActivity activity = start(new Intent());
		// The flag is cleared before each step, so each assert proves that this step (pause, or
		// stop then start) set it again.
		activity.sc.sg.sg_gn_need_fl = false;
		controller.pause();
		assertTrue(activity.sc.sg.sg_gn_need_fl);
		activity.sc.sg.sg_gn_need_fl = false;
		controller.stop().start();
		assertTrue(activity.sc.sg.sg_gn_need_fl);
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	private void signIn(int what, int functionCode) throws Exception {
		LwsgActivity activity = start(new Intent());
		// The game is marked paused and on screen 3 first, so a cleared isPause and an sg_gn_sel
		// of -1 at the end prove the answer was applied.
		activity.sc.isPause = true;
		activity.sc.sg.sg_gn_sel = 3;
		handle(what, null);
		Intent sdkPage = shadowOf(activity).getNextStartedActivity();
		assertEquals(functionCode, sdkPage.getIntExtra("function_code", 0));
		// idle() runs the answer the shown Matrix posts to the main looper; the progress dialog
		// must be showing afterwards.
		idle();
		assertTrue(activity.mProgressDialog.isShowing());
		waitFor(() -> !activity.sc.isPause);
		// Expected values come from the server's last JSON answer: qihoo_userid is its id,
		// encrypt_userid is "QIHOO" plus that id, and accesscode is its avatar field.
		JSONObject answer = new JSONObject(LoginServer.lastAnswer);
		assertEquals(answer.getString("id"), Util.qihoo_userid);
		assertEquals("QIHOO" + answer.getString("id"), Util.encrypt_userid);
		assertEquals(answer.getString("avatar"), Util.accesscode);
		assertTrue(Util.login_txz);
		assertEquals(-1, activity.sc.sg.sg_gn_sel);
	}

	@Test
	public void signInTakesAccountFromLoginServer() throws Exception {
		// Function code 1 is sign-in; the switch below takes the same path with 14.
		signIn(LwsgActivity.HANDLER_360_LOGIN, 1);
	}

	@Test
	public void switchAccountTakesAccountFromLoginServer() throws Exception {
		signIn(LwsgActivity.HANDLER_360_SWITCHLOGIN, 14);
	}

	@Test
	public void signInWithoutCodeShowsToast() {
		LwsgActivity activity = start(new Intent());
		activity.onGotAuthorizationCode("");
		assertEquals(activity.getString(R.string.get_code_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInAnswerWithoutIdShowsMessageBox() {
		LwsgActivity activity = start(new Intent());
		// This is the body the login server gives when code or cid is missing; an answer without
		// an id must end in a message box.
		activity.onPostHTTPUrl("{\"error\":\"code and cid are needed\"}");
		idle();
		assertEquals("360安全登录", latestAlert().getTitle().toString());
	}

	@Test
	public void paymentOpensPayPageAndReportsUnpaid() {
		LwsgActivity activity = start(new Intent());
		Util.qihoo_userid = "100000042";
		Util.accesscode = "token42";
		Bundle order = new Bundle();
		order.putString("rmb", "10");
		order.putString("product_name", "金砖");
		order.putString("callbackurl", "http://pay.example/notify");
		order.putString("order_id", "order-7");
		handle(LwsgActivity.HANDLER_SHOW_360pay, order);
		// Before any answer runs, the game is paused, the dialog shows, and the page intent
		// carries function code 2, each order field and the user id and token from Util.
		assertTrue(activity.sc.isPause);
		assertTrue(activity.mProgressDialog.isShowing());
		Bundle pay = shadowOf(activity).getNextStartedActivity().getExtras();
		assertEquals(2, pay.getInt("function_code"));
		assertEquals("10", pay.getString("amount"));
		assertEquals("金砖", pay.getString("product_name"));
		assertEquals("http://pay.example/notify", pay.getString("notify_uri"));
		assertEquals("order-7", pay.getString("app_order_id"));
		assertEquals("100000042", pay.getString("qihoo_user_id"));
		assertEquals("token42", pay.getString("access_token"));

		// idle() runs the error_code 1 answer the shown Matrix posts for code 2; it must clear the
		// dialog field, unpause the game and show an info alert quoting the error_msg.
		idle();
		assertNull(activity.mProgressDialog);
		assertFalse(activity.sc.isPause);
		assertEquals(R.drawable.infoicon, latestAlert().getIconId());
		assertTrue(latestAlert().getMessage().toString().contains("提交失败[360 stand-in"));
	}

	@Test
	public void paymentCancelShowsCancelNotice() {
		LwsgActivity activity = start(new Intent());
		// Calling the callback directly with error_code -1 skips the SDK; the alert must then
		// contain 取消.
		activity.mPayCallback.onFinished("{\"error_code\":-1,\"error_msg\":\"cancelled\"}");
		assertTrue(latestAlert().getMessage().toString().contains("取消"));
	}

	@Test
	public void openHdStartsInstalledHdEdition() {
		LwsgActivity activity = start(new Intent());
		PackageInfo hd = new PackageInfo();
		hd.packageName = "com.dranoto.hxsghd";
		// With the HD package installed, the activity must start that package's named class with
		// the account as extras, then kill its own process.
		shadowOf(activity.getPackageManager()).installPackage(hd);
		handle(LwsgActivity.HANDLER_OPEN_HD, account());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.dranoto.hxsghd", "com.dranoto.hxsghd.hxsg_android_comm_hd"),
				started.getComponent());
		assertEquals("liubei", started.getStringExtra("username"));
		assertEquals("secret", started.getStringExtra("userpass"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void openHdWithoutItDownloadsAndHandsOverAccount() throws Exception {
		LwsgActivity activity = start(new Intent());
		File userFile = new File(Util.s_hdDataPath, "sg_user");
		// Without it, a view intent for hxsg3d_ plus cid 360 plus .apk is started, and sg_user
		// receives seven newline-ended lines: name, password, four "null" and one empty line.
		handle(LwsgActivity.HANDLER_OPEN_HD, account());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://apk.example/androidapk/hxsg3d_" + Sanguo_h.cid + ".apk", started.getDataString());
		assertEquals("liubei\nsecret\nnull\nnull\nnull\nnull\n\n", new String(Files.readAllBytes(userFile.toPath())));
	}

	@Test
	public void qrCodePageShowsLink() throws Exception {
		LwsgActivity activity = start(new Intent());
		Bundle b = new Bundle();
		b.putString("down_url", "http://apk.example/androidapk/hxsg.apk");
		handle(LwsgActivity.HANDLER_OPEN_ERWEIMA, b);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ErWeiMaActivity.class.getName(), started.getComponent().getClassName());

		// The started intent is replayed into a real ErWeiMaActivity and its pixels decoded with
		// ZXing, so matching text proves down_url reached the page as urllink intact.
		ErWeiMaActivity page = Robolectric.buildActivity(ErWeiMaActivity.class, started).setup().get();
		ImageView image = (ImageView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		assertEquals("http://apk.example/androidapk/hxsg.apk", new QRCodeReader().decode(qr).getText());
	}
}
