// Stand-in for the 360 game-center SDK (a sign-in and billing service, not rebuilt here).
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

/**
 * The SDK's entry points. Sign-in (function code 1) and account switch (14)
 * answer a new authorization code each time; payment (2) always answers unpaid.
 */
public class Matrix {

	public static void init(Activity activity, boolean isLandScape, IDispatcherCallback callback) {
	}

	public static void invokeActivity(Context context, Intent intent, final IDispatcherCallback callback) {
		context.startActivity(intent);
		int functionCode = intent.getIntExtra("function_code", 0);
		final String answer;
		if (functionCode == 1 || functionCode == 14) {
			answer = "{\"errno\":0,\"data\":{\"code\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}";
		} else if (functionCode == 2) {
			answer = "{\"error_code\":1,\"error_msg\":\"360 stand-in: payment is not available\"}";
		} else {
			answer = "{\"errno\":-1}";
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onFinished(answer);
			}
		});
	}

	public static void destroy(Context context) {
	}
}
