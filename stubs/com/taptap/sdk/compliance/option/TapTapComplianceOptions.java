package com.taptap.sdk.compliance.option;

/** Stand-in for the TapTap SDK's compliance options; the stand-in service reads none of them. */
public final class TapTapComplianceOptions {
	public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {}
}
