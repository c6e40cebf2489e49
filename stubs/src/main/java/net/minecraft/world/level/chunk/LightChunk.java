// Stand-in for Minecraft's LightChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

public interface LightChunk extends net.minecraft.world.level.BlockGetter {
}
