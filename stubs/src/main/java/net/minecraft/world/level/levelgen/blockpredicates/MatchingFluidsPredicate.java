// Stand-in for Minecraft's MatchingFluidsPredicate: the fluid at the offset is one of a set.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

class MatchingFluidsPredicate extends StateTestingPredicate {
    private final HolderSet<Fluid> fluids;

    MatchingFluidsPredicate(Vec3i offset, HolderSet<Fluid> fluids) {
        super(offset);
        this.fluids = fluids;
    }

    @Override
    protected boolean test(BlockState state) {
        return fluids.contains(state.getFluidState().getType().builtInRegistryHolder());
    }
}
