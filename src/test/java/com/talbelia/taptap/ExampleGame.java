/*
 * Robolectric run that boots an activity, wraps it in Godot, takes the first plugin the manifest
 * names, prints its name, signals and every bridge_event it emits. It then calls the plugin's
 * steps in session order, playing the SDK's answer right after each call that waits for one, and
 * runs frame() after every step so each answer prints before the next call.
 */
package com.talbelia.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Arrays;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The project's start: plays one game session, doing what Godot and a game's script would do. Run it with
 * mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	private Godot godot;

	/**
	 * Idling first runs the SDK answers posted to the main looper; drawing afterwards delivers
	 * what they queued for the game, so the reverse order would print each answer one step late.
	 */
	private void frame() { shadowOf(Looper.getMainLooper()).idle(); godot.drawFrame(); }

	@Test public void play() throws Exception {
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		godot = new Godot(activity.get());
		// get(0) needs the manifest to name at least one plugin; with none the list is empty and
		// this throws.
		GodotPlugin loaded = godot.loadPlugins().get(0);
		System.out.println("plugin " + loaded.getPluginName());
		for (SignalInfo signal : loaded.getPluginSignals()) System.out.println("signal " + signal.getName() + " " + Arrays.toString(signal.getParamTypes()));
		loaded.connect("bridge_event", args -> System.out.println("bridge_event " + Arrays.toString(args)));
		TalbeliaTapTapPlugin plugin = (TalbeliaTapTapPlugin) loaded;
		plugin.initialize(1); frame();
		plugin.login(2); TapTapLogin.approve("player-1"); frame();
		plugin.start_compliance(2); TapTapCompliance.answer(500); frame();
		plugin.recheck_compliance(2); TapTapCompliance.answer(1030); frame();
		plugin.logout(3); frame();
		plugin.shutdown(); frame();
		activity.destroy(); plugin.onMainDestroy(); frame();
	}
}
