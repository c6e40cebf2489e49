// Stand-in for Minecraft's RuleTest: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RuleTest {

    public abstract boolean test(BlockState state, RandomSource random);
}
