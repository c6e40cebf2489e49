// Stand-in for Minecraft's WorldCarver: only the members this project calls.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

public abstract class WorldCarver<C extends CarverConfiguration> {
    public abstract boolean carve(CarvingContext context, C config, ChunkAccess chunk,
                                  Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random, Aquifer aquifer,
                                  ChunkPos chunkPos, CarvingMask mask);

    public boolean isStartChunk(C config, RandomSource random) {
        return random.nextFloat() <= config.probability;
    }
}
