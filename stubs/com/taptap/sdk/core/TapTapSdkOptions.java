package com.taptap.sdk.core;

/** Stand-in for the TapTap SDK's start options; the stand-in SDK reads none of them. */
public final class TapTapSdkOptions {
	public TapTapSdkOptions(String clientId, String clientToken, int region) {}

	public void setScreenOrientation(int orientation) {}

	public void setEnableLog(boolean enableLog) {}
}
