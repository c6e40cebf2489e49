package dev.milemex.generatoraccelerator2.mixin.scheduling;

import dev.milemex.generatoraccelerator2.scheduling.RingSearches;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs the concentric-ring position searches on the executor provided by
 * {@link RingSearches} instead of the one vanilla passes in.
 */
@Mixin(value = ChunkGeneratorStructureState.class, priority = 5000)
public abstract class RingSearchesMixin {

    @Shadow @Final
    private Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> ringPositions;

    // Swaps the executor handed to supplyAsync when the feature is enabled.
    @ModifyArg(
            method = "generateRingPositions",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/concurrent/CompletableFuture;supplyAsync("
                            + "Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)"
                            + "Ljava/util/concurrent/CompletableFuture;"
            ),
            index = 1
    )
    private Executor ga2$fewAtATime(Executor executor) {
        // Only the executor argument changes; when ENABLED is false the caller's executor passes
        // through unchanged. require = 0 lets the game keep starting if this call is not found.
        return RingSearches.ENABLED ? RingSearches.executor() : executor;
    }

    /**
     * Someone is asking for ring positions; if the search for this placement
     * has not finished yet, tell {@link RingSearches} to hurry.
     */
    @Inject(method = "getRingPositionsFor", at = @At("HEAD"))
    private void ga2$hurry(
            ConcentricRingsStructurePlacement placement,
            CallbackInfoReturnable<List<ChunkPos>> cir
    ) {
        // A placement with no entry gets null here, and the check below then leaves it alone.
        CompletableFuture<List<ChunkPos>> positions = ringPositions.get(placement);

        // Only unfinished searches count, so repeated lookups after completion never call hurry.
        if (positions == null || positions.isDone()) return;

        // Runs at HEAD, before vanilla waits on the future, so the hurry request comes first.
        RingSearches.hurry();
    }
}
