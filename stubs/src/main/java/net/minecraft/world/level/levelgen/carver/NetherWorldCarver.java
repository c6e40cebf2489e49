// Stand-in for Minecraft's NetherWorldCarver: the cave carver with fewer, thicker, taller caves of lava and cave air.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.material.Fluids;

public class NetherWorldCarver extends CaveWorldCarver {
    @Override
    protected int getCaveBound() {
        return 10;
    }

    @Override
    protected float getThickness(RandomSource random) {
        return (random.nextFloat() * 2.0F + random.nextFloat()) * 2.0F;
    }

    @Override
    protected double getYScale() {
        return 5.0;
    }

    /** Lava up to 31 blocks above the bottom, cave air above; no aquifer. */
    @Override
    protected boolean carveBlock(CarvingContext context, CaveCarverConfiguration config, ChunkAccess chunk,
                                 Function<BlockPos, Holder<Biome>> biomeGetter, CarvingMask mask,
                                 BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos checkPos, Aquifer aquifer,
                                 boolean[] reachedSurface) {
        if (!chunk.getBlockState(pos).is(config.replaceable)) return false;
        chunk.setBlockState(pos, pos.getY() <= context.getMinGenY() + 31
                ? Fluids.LAVA.defaultFluidState().createLegacyBlock() : Blocks.CAVE_AIR.defaultBlockState(), 3);
        return true;
    }
}
