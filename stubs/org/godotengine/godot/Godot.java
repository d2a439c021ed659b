package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.godotengine.godot.plugin.GodotPlugin;

/**
 * Stand-in for the Godot engine: holds the game's activity, loads the plugins that the manifest names, and queues work
 * for the render thread, which runs it in order when the host draws a frame.
 */
public class Godot {
	private final Activity activity;
	private final Queue<Runnable> renderQueue = new ConcurrentLinkedQueue<>();

	public Godot(Activity activity) { this.activity = activity; }

	public Activity getActivity() { return activity; }

	public void runOnRenderThread(Runnable action) { renderQueue.add(action); }

	public void drawFrame() { for (Runnable action; (action = renderQueue.poll()) != null; ) action.run(); }

	public List<GodotPlugin> loadPlugins() throws Exception {
		Bundle data = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		List<GodotPlugin> plugins = new ArrayList<>();
		if (data != null) for (String key : data.keySet()) if (key.startsWith("org.godotengine.plugin.v2."))
			plugins.add((GodotPlugin) Class.forName(data.getString(key)).getConstructor(Godot.class).newInstance(this));
		return plugins;
	}
}
