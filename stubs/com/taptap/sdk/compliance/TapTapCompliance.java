package com.taptap.sdk.compliance;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TapTap's compliance service: a check runs for one user from startup to exit, and each answer of the
 * service's side reaches every registered callback later on the main thread.
 */
public final class TapTapCompliance {
	private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();
	private static String user;

	private TapTapCompliance() {}

	public static void registerComplianceCallback(TapTapComplianceCallback callback) { callbacks.add(callback); }

	public static void unregisterComplianceCallback(TapTapComplianceCallback callback) { callbacks.remove(callback); }

	public static void startup(Context context, String userId) { user = userId; }

	public static void exit() { user = null; }

	/** The service's side answers the running check; with none running it says nothing. */
	public static void answer(int code) {
		if (user != null) new Handler(Looper.getMainLooper()).post(() -> { for (TapTapComplianceCallback callback : new ArrayList<>(callbacks)) callback.onComplianceResult(code, ""); });
	}

	public static void reset() { callbacks.clear(); user = null; }
}
