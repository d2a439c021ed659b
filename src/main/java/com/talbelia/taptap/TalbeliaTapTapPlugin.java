/*
 * Bridges Godot script calls to the SDK's initialization, login, compliance and logout, and
 * reports every outcome through the single bridge_event signal as request id, type, code and
 * detail. Each public entry point posts its work to the Android UI thread, SDK callbacks hop back
 * onto the UI thread, and event() finally emits on the render thread. Request ids form a session
 * that only moves forward: accept() rejects older ids, and callbacks compare the session and
 * ownerGeneration they captured so that results from superseded requests are dropped.
 * releaseSession() bumps ownerGeneration to invalidate everything in flight, and only initialize()
 * reopens a released session.
 */
package com.talbelia.taptap;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public final class TalbeliaTapTapPlugin extends GodotPlugin {
	/**
	 * destroyed is set only by onMainDestroy and never cleared; sessionReleased is set by
	 * releaseSession and cleared only by initialize. Both are volatile because event() reads them
	 * on the render thread.
	 */
	private volatile boolean destroyed, sessionReleased;
	/**
	 * session is the newest accepted request id and becomes -1 on release; ownerGeneration grows
	 * by one per release, so a callback holding an older value knows it is stale.
	 */
	private volatile long session = -1, ownerGeneration;
	/**
	 * Holds whether the last compliance callback reported code 500; it is cleared by
	 * stopCompliance and by recheck_compliance.
	 */
	private volatile boolean permitted;
	private boolean initialized;
	private boolean providersInitialized;
	private boolean complianceActive;
	private TapInitCallback initCallback;
	private TapTapComplianceCallback complianceCallback;
	/**
	 * pendingLoginSession is -1 when no login is outstanding; together with pendingLoginOwner it
	 * identifies which callback may finish the login.
	 */
	private long pendingLoginSession = -1, pendingLoginOwner = -1;
	/**
	 * Empty means no signed-in account; otherwise it is the open id from the last successful
	 * login.
	 */
	private String accountId = "";

	public TalbeliaTapTapPlugin(Godot godot) { super(godot); }

	@Override public String getPluginName() { return "TalbeliaTapTap"; }

	@Override public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo("bridge_event", Long.class, String.class, Integer.class, String.class));
	}

	/**
	 * All checks run again on the render thread. For example, a compliance 500 that is queued
	 * before recheck_compliance clears permitted is dropped rather than emitted.
	 */
	private void event(long request, String type, int code, String detail) {
		long owner = ownerGeneration;
		getGodot().runOnRenderThread(() -> { if (!destroyed && !sessionReleased && ownerGeneration == owner && session == request && (!type.equals("compliance") || code != 500 || permitted)) emitSignal("bridge_event", request, type, code, detail); });
	}

	/**
	 * With session 5, request 4 is rejected, 5 is accepted again, and 7 is accepted and becomes
	 * the session.
	 */
	private boolean accept(long request) { if (destroyed || sessionReleased || request < session) return false; session = request; return true; }

	/**
	 * Without an activity the runnable is dropped and no signal is emitted.
	 */
	private void ui(Runnable runnable) { Activity activity = getActivity(); if (activity != null) activity.runOnUiThread(runnable); }

	@UsedByGodot
	public void initialize(long request) { ui(() -> {
		if (destroyed) return;
		if (sessionReleased) sessionReleased = false;
		if (!accept(request)) return;
		long owner = ownerGeneration;
		// An SDK that is already initialized is reported at once without reading the config again.
		if (initialized) { event(request, "initialized", 0, ""); return; }
		removeInitCallback();
		try (InputStream input = getActivity().getAssets().open("taptap-client.json")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int count; byte[] buffer = new byte[2048];
			while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
			JSONObject config = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			String clientId = config.getString("client_id");
			String clientToken = config.getString("client_token");
			// Blank credentials, a missing asset and bad JSON all end in the catch below with code
			// -10.
			if (clientId.trim().isEmpty() || clientToken.trim().isEmpty()) throw new IllegalArgumentException();
			// Runs before TapTapSdk.init. A class that fails to load or construct throws into the
			// same catch.
			initializeDeferredProviders();
			TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, 0);
			options.setScreenOrientation(1);
			// SDK logging is only allowed in debuggable builds (ApplicationInfo.FLAG_DEBUGGABLE)
			options.setEnableLog((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && config.optBoolean("enable_log", false));
			initCallback = new TapInitCallback() {
				// Success sets initialized even when the session has moved on; event() then drops
				// the signal, and the next initialize reports at once.
				@Override public void onInitSuccess() { ui(() -> { if (destroyed || ownerGeneration != owner) return; initialized = true; removeInitCallback(); event(request, "initialized", 0, ""); }); }
				@Override public void onInitFail(int code, String message) { ui(() -> { if (destroyed || ownerGeneration != owner || session != request) return; initialized = false; removeInitCallback(); event(request, "initialized", code, "SDK initialization failed"); }); }
			};
			TapTapEventOptions events = TapTapEventOptions.builder().enableTapTapEvent(false).disableAutoLogDeviceLogin(true).disableReflectionOAID(true).autoIAPEventEnabled(false).build();
			TapTapSdk.init(getActivity(), options, new TapTapComplianceOptions(true, false), events);
			TapTapSdk.addInitCallback(initCallback);
		} catch (Exception e) { removeInitCallback(); event(request, "error", -10, "SDK configuration or initialization unavailable"); }
	}); }

	@UsedByGodot
	public void login(long request) { ui(() -> {
		if (!accept(request)) return;
		if (!initialized) { event(request, "error", -11, "SDK is not initialized"); return; }
		// Only one login may run; a second request gets -12 until the first callback finishes it.
		if (pendingLoginSession != -1) { event(request, "error", -12, "A login request is already active"); return; }
		// Compliance is stopped and the account cleared before login, so a late compliance result
		// cannot apply to the old account.
		stopCompliance(); accountId = ""; pendingLoginSession = request; long owner = ownerGeneration; pendingLoginOwner = owner;
		try { TapTapLogin.loginWithScopes(getActivity(), new String[]{"public_profile"}, new TapTapCallback<TapTapAccount>() {
			@Override public void onSuccess(TapTapAccount account) { ui(() -> {
				if (!finishLoginRequest(request, owner, true)) return;
				String openId = account == null ? "" : account.getOpenId();
				// Accepts only a non-blank open id of at most 160 characters.
				if (openId == null || openId.trim().isEmpty() || openId.length() > 160) { event(request, "error", -13, "Login returned no valid account"); return; }
				accountId = openId; event(request, "login", 0, "");
			}); }
			@Override public void onFail(TapTapException error) { ui(() -> { if (finishLoginRequest(request, owner, false)) event(request, "login", -1, "Login failed"); }); }
			@Override public void onCancel() { ui(() -> { if (finishLoginRequest(request, owner, false)) event(request, "login", 1, "Login cancelled"); }); }
		}); } catch (Exception e) {
			// Clears the pending login only if it still belongs to this call.
			if (pendingLoginOwner == owner && pendingLoginSession == request) pendingLoginSession = -1;
			event(request, "error", -14, "Login unavailable");
		}
	}); }

	@UsedByGodot
	public void start_compliance(long request) { ui(() -> {
		// Equality instead of accept(): only the current session may start compliance, and the
		// session does not advance.
		if (destroyed || sessionReleased || session != request) return;
		if (!initialized || accountId.isEmpty() || pendingLoginSession != -1) { event(request, "error", -15, "An authenticated account is required"); return; }
		// A second start while a run is active is ignored silently.
		if (complianceActive) return;
		String activeAccount = accountId; long owner = ownerGeneration; complianceActive = true;
		complianceCallback = (code, detail) -> ui(() -> { if (destroyed || ownerGeneration != owner || session != request || !complianceActive || !accountId.equals(activeAccount)) return;
			// A 500 counts only if the SDK still reports the same account; otherwise it is sent as
			// 1000 with an expired detail.
			if (code == 500 && !currentAccountMatches(activeAccount)) { stopCompliance(); accountId = ""; event(request, "compliance", 1000, "Account session expired"); return; }
			permitted = code == 500;
			// Any code other than 500 ends the run, and 1000 or 1001 also sign the account out of
			// the SDK.
			if (code != 500) { stopCompliance(); if (code == 1000 || code == 1001) { accountId = ""; clearSdkAccount(); } }
			event(request, "compliance", code, ""); });
		try { TapTapCompliance.registerComplianceCallback(complianceCallback); TapTapCompliance.startup(getActivity(), activeAccount); }
		catch (Exception e) { stopCompliance(); event(request, "error", -16, "Compliance service unavailable"); }
	}); }

	@UsedByGodot
	public void logout(long request) { ui(() -> {
		if (!accept(request)) return;
		removeInitCallback(); accountId = ""; stopCompliance();
		// On failure accountId is already cleared, but the SDK may still hold the account.
		if (initialized && !clearSdkAccount()) { event(request, "error", -18, "Account logout failed; restart before signing in"); return; }
		event(request, "logout", 0, "");
	}); }

	/**
	 * Emits no signal.
	 */
	@UsedByGodot public void shutdown() { ui(this::releaseSession); }

	/**
	 * Returns true only for the current login. A stale result signs the account out of the SDK and
	 * sends -17 to the newer session.
	 */
	private boolean finishLoginRequest(long request, long owner, boolean signedIn) {
		if (pendingLoginOwner != owner || pendingLoginSession != request) return false;
		if (destroyed || ownerGeneration != owner || session != request) {
			if (signedIn) clearSdkAccount();
			pendingLoginSession = -1;
			if (!destroyed && !sessionReleased) event(session, "error", -17, "Previous login ended; please retry");
			return false;
		}
		pendingLoginSession = -1;
		return true;
	}

	private boolean currentAccountMatches(String activeAccountId) {
		try { TapTapAccount account = TapTapLogin.getCurrentTapAccount(); return account != null && activeAccountId.equals(account.getOpenId()); }
		catch (Exception e) { return false; }
	}

	private boolean clearSdkAccount() {
		// Success is judged by the SDK reporting no current account afterwards.
		try { TapTapLogin.logout(); return TapTapLogin.getCurrentTapAccount() == null; }
		catch (Exception e) { return false; }
	}

	private void removeInitCallback() {
		if (initCallback != null) {
			try { TapTapSdk.removeInitCallback(initCallback); }
			catch (Exception ignored) {}
			initCallback = null;
		}
	}

	private void stopCompliance() {
		// active is captured before clearing so exit() is called only for a run that was started.
		boolean active = complianceActive; permitted = false; complianceActive = false;
		if (complianceCallback != null) {
			try { TapTapCompliance.unregisterComplianceCallback(complianceCallback); }
			catch (Exception ignored) {}
			complianceCallback = null;
		}
		if (active) try { TapTapCompliance.exit(); } catch (Exception ignored) {}
	}

	private void releaseSession() {
		// After this, accept() rejects every request until initialize clears sessionReleased.
		sessionReleased = true; ownerGeneration++; session = -1; removeInitCallback(); stopCompliance(); accountId = "";
		if (initialized) clearSdkAccount();
	}

	// Manually attaches the SDK content providers that would otherwise start with the app
	private void initializeDeferredProviders() throws Exception {
		// Providers are attached at most once per plugin instance.
		if (providersInitialized) return;
		final String[] providers = {"com.taptap.sdk.kit.internal.TapTapKitInitProvider", "com.taptap.sdk.themis.lite.ThemisProvider"};
		for (String className : providers)
			((ContentProvider) Class.forName(className).getDeclaredConstructor().newInstance())
					.attachInfo(getActivity().getApplicationContext(), new ProviderInfo());
		providersInitialized = true;
	}

	@UsedByGodot
	public void recheck_compliance(long request) { ui(() -> {
		if (destroyed || sessionReleased || session != request) return;
		// permitted is cleared first so that a queued 500 is suppressed, and "checking" reaches
		// the script before the new result.
		permitted = false; event(request, "checking", 0, "");
		if (!complianceActive || accountId.isEmpty() || !currentAccountMatches(accountId)) { stopCompliance(); accountId = ""; event(request, "compliance", 1000, "Account session expired"); return; }
		try { TapTapCompliance.startup(getActivity(), accountId); } catch (Exception e) { stopCompliance(); event(request, "error", -16, "Compliance service unavailable"); }
	}); }

	/**
	 * destroyed is set before the release so that UI runnables still queued return early.
	 */
	@Override public void onMainDestroy() { destroyed = true; releaseSession(); super.onMainDestroy(); }
}
