package com.taptap.sdk.initializer.api;

/** Stand-in for the TapTap SDK's init callback. */
public interface TapInitCallback {
	void onInitSuccess();

	void onInitFail(int code, String message);
}
