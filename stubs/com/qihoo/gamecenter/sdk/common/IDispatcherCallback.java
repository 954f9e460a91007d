// Stand-in for the 360 game-center SDK (a sign-in and billing service, not rebuilt here).
package com.qihoo.gamecenter.sdk.common;

/** Receives the SDK's JSON answer. */
public interface IDispatcherCallback {
	void onFinished(String data);
}
