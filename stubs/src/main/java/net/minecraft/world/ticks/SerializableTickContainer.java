// Stand-in for Minecraft's SerializableTickContainer (a tick container that can be saved): only the members this project calls.
package net.minecraft.world.ticks;

public interface SerializableTickContainer<T> {
}
