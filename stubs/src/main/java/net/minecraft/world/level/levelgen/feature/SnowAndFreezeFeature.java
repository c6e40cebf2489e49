// Stand-in for Minecraft's SnowAndFreezeFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class SnowAndFreezeFeature extends Feature<FeatureConfiguration> {
    /**
     * Over the 16 x 16 columns from the origin: the water under the motion-blocking surface freezes where its
     * biome freezes, and snow falls on the surface where its biome snows (the block under it turns snowy).
     */
    @Override
    public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int x = origin.getX() + i;
                int z = origin.getZ() + j;
                pos.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                below.set(pos).move(Direction.DOWN, 1);
                Biome biome = level.getBiome(pos).value();
                if (biome.shouldFreeze(level, below, false)) {
                    level.setBlock(below, Blocks.ICE.defaultBlockState(), 2);
                }
                if (biome.shouldSnow(level, pos)) {
                    level.setBlock(pos, Blocks.SNOW.defaultBlockState(), 2);
                    BlockState state = level.getBlockState(below);
                    if (state.hasProperty(SnowyBlock.SNOWY)) {
                        level.setBlock(below, state.setValue(SnowyBlock.SNOWY, true), 2);
                    }
                }
            }
        }
        return true;
    }
}
