package com.taptap.sdk.core;

/** Stand-in for the TapTap SDK's event options; the stand-in SDK sends no events. */
public final class TapTapEventOptions {
	public static Builder builder() { return new Builder(); }

	public static final class Builder {
		public Builder enableTapTapEvent(boolean enable) { return this; }
		public Builder disableAutoLogDeviceLogin(boolean disable) { return this; }
		public Builder disableReflectionOAID(boolean disable) { return this; }
		public Builder autoIAPEventEnabled(boolean enable) { return this; }
		public TapTapEventOptions build() { return new TapTapEventOptions(); }
	}
}
