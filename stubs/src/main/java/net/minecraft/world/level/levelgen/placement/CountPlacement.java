// Stand-in for Minecraft's CountPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

public class CountPlacement extends RepeatingPlacement {
    public final IntProvider count;

    public CountPlacement(IntProvider count) {
        this.count = count;
    }

    @Override
    protected int count(RandomSource random, BlockPos pos) {
        return count.sample(random);
    }
}
