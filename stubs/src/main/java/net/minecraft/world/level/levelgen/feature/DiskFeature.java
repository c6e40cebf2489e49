// Stand-in for Minecraft's DiskFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;

public class DiskFeature extends Feature<DiskConfiguration> {
    /**
     * In each column of the sampled radius, from halfHeight above the origin down to halfHeight below it, every
     * cell the target accepts takes the provider's state; the top cell of each run marks up to two non-air
     * blocks above it for post-processing.
     */
    @Override
    public boolean place(FeaturePlaceContext<DiskConfiguration> context) {
        DiskConfiguration config = context.config();
        BlockPos origin = context.origin();
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        boolean placed = false;
        int top = origin.getY() + config.halfHeight();
        int bottom = origin.getY() - config.halfHeight() - 1;
        int radius = config.radius().sample(random);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                if (x * x + z * z > radius * radius) continue;
                pos.set(origin.getX() + x, origin.getY(), origin.getZ() + z);
                boolean above = false;
                for (int y = top; y > bottom; y--) {
                    pos.setY(y);
                    if (!config.target().test(level, pos)) {
                        above = false;
                        continue;
                    }
                    BlockState state = config.stateProvider().getOptionalState(level, random, pos);
                    if (state == null) continue;
                    level.setBlock(pos, state, 2);
                    if (!above) {
                        BlockPos.MutableBlockPos up = pos.mutable();
                        for (int i = 0; i < 2; i++) {
                            up.move(Direction.UP);
                            if (level.getBlockState(up).isAir()) break;
                            level.getChunk(up).markPosForPostprocessing(up);
                        }
                    }
                    placed = true;
                    above = true;
                }
            }
        }
        return placed;
    }
}
