// Stand-in for Minecraft's SolidPredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

public class SolidPredicate extends StateTestingPredicate {

    public SolidPredicate(Vec3i offset) {
        super(offset);
    }

    @Override
    protected boolean test(BlockState state) {
        return state.isSolid();
    }
}
