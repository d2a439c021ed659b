/*
 * Tests that load the plugin through Godot, record every bridge_event as a string and check, frame
 * by frame, what reaches the game. Each test drives the stub SDK by hand: the plugin call, then
 * the SDK's answer, then frame(), which runs the posted answers and the render queue and returns
 * what was emitted. The first argument of each call comes back as the event's first field, and the
 * tests expect events for an id older than the latest call to be dropped.
 */
package com.talbelia.taptap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalbeliaTapTapPluginTest {
	/**
	 * Tail of an expired-session event without its id, so tests prepend "[2, " for the request
	 * that was current.
	 */
	private static final String EXPIRED = "compliance, 1000, Account session expired]";
	/**
	 * Each event lands here as Arrays.toString of its arguments, e.g. "[1, initialized, 0, ]" for
	 * id 1, code 0 and an empty message; frame() copies and clears it.
	 */
	private final List<String> seen = new ArrayList<>();
	private Godot godot;
	private TalbeliaTapTapPlugin plugin;

	@Before public void load() throws Exception {
		// The stub SDK keeps static state, so it is cleared here or an account or failCode from an
		// earlier test would leak in.
		TapTapSdk.reset(); TapTapLogin.reset(); TapTapCompliance.reset();
		godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get());
		plugin = (TalbeliaTapTapPlugin) godot.loadPlugins().get(0);
		plugin.connect("bridge_event", args -> seen.add(Arrays.toString(args)));
	}

	/** Runs the SDK's answers on the main thread; what they send the game waits for the next frame. */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Runs the SDK's answers, draws a frame and returns what reached the game. */
	private List<String> frame() { idle(); godot.drawFrame(); List<String> frame = new ArrayList<>(seen); seen.clear(); return frame; }

	private void signIn() { plugin.initialize(1); frame(); plugin.login(2); TapTapLogin.approve("player"); assertEquals(List.of("[2, login, 0, ]"), frame()); }

	private void startCompliance() { signIn(); plugin.start_compliance(2); TapTapCompliance.answer(500); assertEquals(List.of("[2, compliance, 500, ]"), frame()); }

	@Test public void registersAndAnswersThroughItsSignal() {
		assertEquals("TalbeliaTapTap", plugin.getPluginName());
		SignalInfo signal = plugin.getPluginSignals().iterator().next();
		assertEquals("bridge_event", signal.getName());
		assertArrayEquals(new Class<?>[]{Long.class, String.class, Integer.class, String.class}, signal.getParamTypes());
		plugin.initialize(1);
		assertEquals(List.of("[1, initialized, 0, ]"), frame());
	}

	@Test public void initializeReportsSdkFailureThenAnswersAtOnceAfterSuccess() {
		TapTapSdk.failCode = 7; plugin.initialize(1);
		assertEquals(List.of("[1, initialized, 7, SDK initialization failed]"), frame());
		TapTapSdk.failCode = 0; plugin.initialize(2);
		assertEquals(List.of("[2, initialized, 0, ]"), frame());
		// With init already done the plugin answers without a failing SDK run: id 3 still gets
		// code 0 although failCode is 9.
		TapTapSdk.failCode = 9; plugin.initialize(3);
		assertEquals(List.of("[3, initialized, 0, ]"), frame());
	}

	@Test public void loginSignsThePlayerIn() { signIn(); assertEquals("player", TapTapLogin.getCurrentTapAccount().getOpenId()); }

	@Test public void loginNeedsInitialize() {
		// No frame runs between the calls, so init has not answered and login fails with -11; the
		// answer for id 1 is also absent from that frame.
		plugin.initialize(1); plugin.login(2);
		assertEquals(List.of("[2, error, -11, SDK is not initialized]"), frame());
		plugin.login(3); TapTapLogin.approve("player");
		assertEquals(List.of("[3, login, 0, ]"), frame());
	}

	@Test public void loginWhilePendingIsRefusedAndTheLateAnswerAsksForRetry() {
		plugin.initialize(1); frame(); plugin.login(2); plugin.login(3);
		assertEquals(List.of("[3, error, -12, A login request is already active]"), frame());
		// The approval answers login 2's callback; it is reported under the newest id 3 as -17,
		// and the account is not kept.
		TapTapLogin.approve("player");
		assertEquals(List.of("[3, error, -17, Previous login ended; please retry]"), frame());
		assertNull(TapTapLogin.getCurrentTapAccount());
	}

	@Test public void loginRejectsBlankAndOverLongOpenIds() {
		plugin.initialize(1); frame();
		plugin.login(2); TapTapLogin.approve(" ");
		assertEquals(List.of("[2, error, -13, Login returned no valid account]"), frame());
		plugin.login(3); TapTapLogin.approve("x".repeat(161));
		assertEquals(List.of("[3, error, -13, Login returned no valid account]"), frame());
	}

	@Test public void loginReportsCancelAndFailure() {
		plugin.initialize(1); frame();
		plugin.login(2); TapTapLogin.cancel();
		assertEquals(List.of("[2, login, 1, Login cancelled]"), frame());
		plugin.login(3); TapTapLogin.fail();
		assertEquals(List.of("[3, login, -1, Login failed]"), frame());
	}

	@Test public void complianceForwardsThePermission() { startCompliance(); }

	@Test public void complianceNeedsAnAccountAndTheCurrentRequest() {
		plugin.initialize(1); frame(); plugin.start_compliance(1);
		assertEquals(List.of("[1, error, -15, An authenticated account is required]"), frame());
		plugin.login(2); TapTapLogin.approve("player"); frame();
		plugin.start_compliance(3); TapTapCompliance.answer(500);
		assertEquals(List.of(), frame());
	}

	@Test public void aQueuedPermissionIsDroppedByRecheckAndStop() {
		startCompliance();
		// idle() runs the answer without drawing, so the recheck comes before its delivery and the
		// frame holds only the checking event; the logout below drops a queued answer the same
		// way.
		TapTapCompliance.answer(500); idle(); plugin.recheck_compliance(2);
		assertEquals(List.of("[2, checking, 0, ]"), frame());
		TapTapCompliance.answer(500); idle(); plugin.logout(2);
		assertEquals(List.of("[2, logout, 0, ]"), frame());
	}

	@Test public void signOutCodesEndTheRunAndSignTheAccountOut() {
		// Code 1001 is forwarded and the plugin signs the account out.
		startCompliance(); TapTapCompliance.answer(1001);
		assertEquals(List.of("[2, compliance, 1001, ]"), frame());
		assertNull(TapTapLogin.getCurrentTapAccount());
	}

	@Test public void aPermissionForAnAccountTheSdkDroppedExpires() {
		// The SDK dropped the account before the answer came, so permission 500 turns into code
		// 1000, session expired.
		startCompliance(); TapTapLogin.logout(); TapTapCompliance.answer(500);
		assertEquals(List.of("[2, " + EXPIRED), frame());
	}

	@Test public void recheckForwardsTheNewAnswerAndExpiresAfterTheRunEnded() {
		startCompliance(); plugin.recheck_compliance(2); TapTapCompliance.answer(1030);
		assertEquals(List.of("[2, checking, 0, ]", "[2, compliance, 1030, ]"), frame());
		// The 1030 answer ended the run, so this recheck reports checking and then expires with no
		// answer from the service.
		plugin.recheck_compliance(2);
		assertEquals(List.of("[2, checking, 0, ]", "[2, " + EXPIRED), frame());
	}

	@Test public void logoutSignsTheAccountOut() {
		signIn(); plugin.logout(3);
		assertEquals(List.of("[3, logout, 0, ]"), frame());
		assertNull(TapTapLogin.getCurrentTapAccount());
	}

	@Test public void olderCallsAreIgnoredAndStaleAnswersDropped() {
		// The answer for id 2 has run but waits on the render queue; initialize 3 supersedes it,
		// so only id 3 is reported.
		plugin.initialize(2); idle(); plugin.initialize(3);
		assertEquals(List.of("[3, initialized, 0, ]"), frame());
		// An id lower than the latest emits nothing.
		plugin.initialize(1);
		assertEquals(List.of(), frame());
	}

	@Test public void shutdownDropsWhatIsInFlightAndInitializeReopens() {
		plugin.initialize(1); frame(); plugin.login(2); TapTapLogin.approve("player"); idle();
		// Shutdown drops the approved login still waiting for a frame, and initialize opens again
		// even with id 2, the id that login used.
		plugin.shutdown(); plugin.initialize(2);
		assertEquals(List.of("[2, initialized, 0, ]"), frame());
	}

	@Test public void nothingReachesTheGameAfterMainDestroy() {
		startCompliance(); TapTapCompliance.answer(500); idle();
		// After main destroy even a new initialize emits nothing, and the account is signed out.
		plugin.onMainDestroy(); plugin.initialize(3);
		assertEquals(List.of(), frame());
		assertNull(TapTapLogin.getCurrentTapAccount());
	}
}
