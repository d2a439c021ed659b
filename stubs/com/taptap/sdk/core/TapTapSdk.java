package com.taptap.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TapTap SDK's entry point: init answers later on the main thread, to each callback added (before or
 * after init) and not removed; it fails with failCode when that is set.
 */
public final class TapTapSdk {
	public static int failCode;
	private static final List<TapInitCallback> callbacks = new ArrayList<>();
	private static Integer result;

	private TapTapSdk() {}

	public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions compliance, TapTapEventOptions events) {
		int code = failCode; result = null;
		new Handler(Looper.getMainLooper()).post(() -> { result = code; answer(new ArrayList<>(callbacks)); });
	}

	public static void addInitCallback(TapInitCallback callback) { callbacks.add(callback); if (result != null) new Handler(Looper.getMainLooper()).post(() -> answer(List.of(callback))); }

	public static void removeInitCallback(TapInitCallback callback) { callbacks.remove(callback); }

	private static void answer(List<TapInitCallback> targets) {
		for (TapInitCallback callback : targets) if (callbacks.contains(callback)) { if (result == 0) callback.onInitSuccess(); else callback.onInitFail(result, "Init failed"); }
	}

	public static void reset() { failCode = 0; callbacks.clear(); result = null; }
}
