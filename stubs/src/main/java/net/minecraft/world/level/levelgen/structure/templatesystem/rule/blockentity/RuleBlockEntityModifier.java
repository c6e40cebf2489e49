// Stand-in for Minecraft's RuleBlockEntityModifier: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

public interface RuleBlockEntityModifier {
    @Nullable
    CompoundTag apply(RandomSource random, @Nullable CompoundTag tag);
}
