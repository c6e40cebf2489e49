// Stand-in for Minecraft's ChunkResult: only the members this project calls.
package net.minecraft.server.level;

/**
 * Has no members here; Minecraft's ChunkResult carries either a value or an error.
 */
public interface ChunkResult<T> {
}
