package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.godotengine.godot.Godot;

/**
 * Stand-in for Godot's plugin base class: emits only declared signals with matching arguments, to what the game connected.
 */
public abstract class GodotPlugin {
	private final Godot godot;
	private final Map<String, Consumer<Object[]>> receivers = new HashMap<>();

	public GodotPlugin(Godot godot) { this.godot = godot; }

	protected Godot getGodot() { return godot; }

	protected Activity getActivity() { return godot.getActivity(); }

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

	public void onMainDestroy() {}

	public void connect(String signal, Consumer<Object[]> receiver) { receivers.merge(signal, receiver, Consumer::andThen); }

	protected void emitSignal(String name, Object... args) {
		SignalInfo signal = getPluginSignals().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("Undeclared signal " + name));
		Class<?>[] types = signal.getParamTypes();
		if (types.length != args.length) throw new IllegalArgumentException("Wrong argument count for " + name);
		for (int i = 0; i < args.length; i++) if (!types[i].isInstance(args[i])) throw new IllegalArgumentException("Wrong argument " + i + " for " + name);
		Consumer<Object[]> receiver = receivers.get(name);
		// Here the arguments go straight to the Java receivers connected above, on the caller's
		// thread; Godot instead hands emitted signals to the engine for scripts.
		if (receiver != null) receiver.accept(args);
	}
}
