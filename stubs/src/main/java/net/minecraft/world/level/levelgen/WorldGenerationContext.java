// Stand-in for Minecraft's WorldGenerationContext: the generator's minimum y and height within the level's.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        // Unlike the game, which clamps for every generator, only noise-based generators clamp
        // here.
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            this.minY = Math.max(level.getMinY(), noise.getMinY());
            this.height = Math.min(level.getHeight(), noise.getGenDepth());
        } else {
            this.minY = level.getMinY();
            this.height = level.getHeight();
        }
    }

    public int getMinGenY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }
}
