// Stand-in for Minecraft's SerializableTickContainer (a tick container that can be saved): only the members this project calls.
package net.minecraft.world.ticks;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public interface SerializableTickContainer<T> {
    /** The ticks as a list of tags, delays counted from {@code gameTime}. */
    Tag save(long gameTime, Function<T, String> idGetter);
}
