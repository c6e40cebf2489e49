// Stand-in for Minecraft's LightChunkGetter: only the members this project calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.BlockGetter;

/** Where a light engine finds chunks. */
public interface LightChunkGetter {
    @Nullable
    LightChunk getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();
}
