/*
 * Lets other code call PlacementFilter's shouldPlace by casting a filter to this interface.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes PlacementFilter.shouldPlace.
@Mixin(PlacementFilter.class)
public interface PlacementFilterInvoker {
    /**
     * Mixin generates the body, which calls the target's shouldPlace with these arguments and
     * returns its answer.
     */
    @Invoker("shouldPlace")
    boolean ga2$shouldPlace(PlacementContext ctx, RandomSource random, BlockPos pos);
}
