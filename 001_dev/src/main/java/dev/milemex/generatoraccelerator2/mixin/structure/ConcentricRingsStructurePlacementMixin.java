/*
 * Short-circuits the ring placement's chunk test at its head. When RingBounds.never reports that
 * chunk (x, z) cannot hold this placement, the method answers false without running its own check.
 * Otherwise the original check runs unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.RingBounds;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers {@code false} up front for chunks that {@link RingBounds} rules out for this ring placement.
 */
@Mixin(value = ConcentricRingsStructurePlacement.class, priority = 5000)
public abstract class ConcentricRingsStructurePlacementMixin {
    /**
     * Runs before the original body, and cancellable must be set so setReturnValue can end the
     * call early.
     */
    @Inject(method = "isPlacementChunk", at = @At("HEAD"), cancellable = true)
    private void ga2$insideInnerRing(ChunkGeneratorStructureState state, int x, int z,
            CallbackInfoReturnable<Boolean> callback) {
        // The cast through Object is needed because the mixin class is not a subtype of the
        // placement at compile time.
        if (RingBounds.never(state, (ConcentricRingsStructurePlacement) (Object) this, x, z))
            callback.setReturnValue(false);
    }
}
