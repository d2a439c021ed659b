package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for Godot's marker of the plugin methods that game scripts may call. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface UsedByGodot {}
