// Stand-in for Minecraft's InsideWorldBoundsPredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.WorldGenLevel;

public class InsideWorldBoundsPredicate implements BlockPredicate {
    private final Vec3i offset;

    public InsideWorldBoundsPredicate(Vec3i offset) {
        this.offset = offset;
    }

    @Override
    public boolean test(WorldGenLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos.offset(offset).getY());
    }
}
