// Stand-in for Minecraft's PosRuleTest: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PosRuleTest {

    public abstract boolean test(BlockPos inTemplatePos, BlockPos worldPos, BlockPos worldReference, RandomSource random);
}
