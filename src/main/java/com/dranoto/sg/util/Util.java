/*
 * Static fields only, no methods: screen sizes and scales, storage paths, a device id, the asset
 * manager and sign-in results. They are shared as global state, so each value is its Java default
 * until some code sets it.
 */
package com.dranoto.sg.util;

import android.content.res.AssetManager;

/** The game's shared settings, worked out by the activity at start. */
public class Util {
	public static int screenWidth;
	public static int screenHeight;
	public static int screenTmp;
	public static int gameWidth;
	public static int gameHeight;
	public static float scaleWidth;
	public static float scaleHeight;
	public static float imgscaleWidth;
	public static float imgscaleHeight;
	public static boolean isLANDSCAPE = false;
	public static int densityDpi;
	public static boolean highPixScreen = false;
	public static int highhighPix = 0;

	public static String s_sDataPath;
	public static String s_hdDataPath;
	public static String imei;
	public static AssetManager am;

	// 360 account
	public static String accesscode;
	public static String encrypt_userid;
	public static String qihoo_userid;
	public static boolean login_txz = false;
}
