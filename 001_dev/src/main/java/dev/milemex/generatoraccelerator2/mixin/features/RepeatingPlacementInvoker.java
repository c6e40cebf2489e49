/*
 * Lets callers read a RepeatingPlacement's count for a random source and position through a cast.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.RepeatingPlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes RepeatingPlacement.count.
@Mixin(RepeatingPlacement.class)
public interface RepeatingPlacementInvoker {
    /**
     * Mixin generates the body, returning the target's count unchanged.
     */
    @Invoker("count")
    int ga2$count(RandomSource random, BlockPos pos);
}
