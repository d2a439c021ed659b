package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.function.Consumer;

/**
 * Stand-in for TapTap sign-in: a login waits for the player's answer (approve, cancel or fail), which reaches its
 * callback later on the main thread; an approved open id becomes the current account.
 */
public final class TapTapLogin {
	private static TapTapCallback<TapTapAccount> pending;
	private static TapTapAccount current;

	private TapTapLogin() {}

	public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) { pending = callback; }

	public static TapTapAccount getCurrentTapAccount() { return current; }

	public static void logout() { current = null; }

	public static void approve(String openId) { TapTapAccount account = current = new TapTapAccount(openId); answer(callback -> callback.onSuccess(account)); }

	public static void cancel() { answer(TapTapCallback::onCancel); }

	public static void fail() { answer(callback -> callback.onFail(new TapTapException("Login failed"))); }

	private static void answer(Consumer<TapTapCallback<TapTapAccount>> result) {
		TapTapCallback<TapTapAccount> callback = pending; pending = null;
		new Handler(Looper.getMainLooper()).post(() -> result.accept(callback));
	}

	public static void reset() { pending = null; current = null; }
}
