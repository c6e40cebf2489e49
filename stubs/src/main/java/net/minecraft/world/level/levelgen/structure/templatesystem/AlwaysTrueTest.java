// Stand-in for Minecraft's AlwaysTrueTest: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class AlwaysTrueTest extends RuleTest {

    @Override
    public boolean test(BlockState state, RandomSource random) {
        return true;
    }
}
