package org.godotengine.godot.plugin;

/** Stand-in for Godot's signal declaration: a name and its argument types. */
public final class SignalInfo {
	private final String name;
	private final Class<?>[] paramTypes;

	public SignalInfo(String name, Class<?>... paramTypes) { this.name = name; this.paramTypes = paramTypes; }

	public String getName() { return name; }

	public Class<?>[] getParamTypes() { return paramTypes; }
}
