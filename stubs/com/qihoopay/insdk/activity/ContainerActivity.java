// Stand-in for the 360 game-center SDK (a sign-in and billing service, not rebuilt here).
package com.qihoopay.insdk.activity;

import android.app.Activity;
import android.os.Bundle;

/** The SDK's page; the stand-in has nothing to show and closes at once. */
public class ContainerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
