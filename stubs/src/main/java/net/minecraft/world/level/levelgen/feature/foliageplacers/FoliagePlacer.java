// Stand-in for Minecraft's FoliagePlacer: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class FoliagePlacer {

    public abstract int foliageHeight(RandomSource random, int treeHeight, TreeConfiguration config);

    public abstract int foliageRadius(RandomSource random, int trunkHeight);

    /**
     * Abstract here; the game's method is concrete and hands a sampled offset to a protected
     * overload that subclasses implement.
     */
    public abstract void createFoliage(WorldGenLevel level, FoliageSetter foliageSetter, RandomSource random,
            TreeConfiguration config, int treeHeight, FoliageAttachment attachment, int foliageHeight,
            int foliageRadius);

    public interface FoliageSetter {
        void set(BlockPos pos, BlockState state);

        boolean isSet(BlockPos pos);
    }

    public static final class FoliageAttachment {
        private final BlockPos pos;
        private final int radiusOffset;
        private final boolean doubleTrunk;

        public FoliageAttachment(BlockPos pos, int radiusOffset, boolean doubleTrunk) {
            this.pos = pos;
            this.radiusOffset = radiusOffset;
            this.doubleTrunk = doubleTrunk;
        }
    }
}
