/*
 * Intercepts WorldGenRegion's block and fluid state reads and answers them from the region's
 * RegionReads when the reader exists and returns a non-null value. A null reader (reads not
 * allowed) or a null answer lets the vanilla body run, so RegionReads only needs to cover the
 * positions it chooses.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Answers getBlockState/getFluidState from the region's {@link RegionReads} when it has a value;
 *  otherwise the vanilla body runs. */
@Mixin(value = WorldGenRegion.class, priority = 5000)
public abstract class WorldGenRegionReadsMixin {

    /**
     * Head injection that can cancel; it cancels only when a state is set.
     */
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void ga2$read(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        // Null when reads were not allowed at construction; otherwise the reader is built on the
        // first call.
        RegionReads reads = ((Ga2Region) this).ga2$reads();
        if (reads != null) {
            BlockState state = reads.read(pos);
            // A null from read means no value, so vanilla getBlockState answers.
            if (state != null) cir.setReturnValue(state);
        }
    }

    /**
     * Same pattern for fluids: cancels only when readFluid returns non-null.
     */
    @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
    private void ga2$readFluid(BlockPos pos, CallbackInfoReturnable<FluidState> cir) {
        RegionReads reads = ((Ga2Region) this).ga2$reads();
        if (reads != null) {
            FluidState state = reads.readFluid(pos);
            // Leaving the return value unset lets vanilla getFluidState run.
            if (state != null) cir.setReturnValue(state);
        }
    }
}
