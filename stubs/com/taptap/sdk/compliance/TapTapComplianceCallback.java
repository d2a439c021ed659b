package com.taptap.sdk.compliance;

/** Stand-in for the TapTap compliance service's answer callback. */
public interface TapTapComplianceCallback {
	void onComplianceResult(int code, String message);
}
