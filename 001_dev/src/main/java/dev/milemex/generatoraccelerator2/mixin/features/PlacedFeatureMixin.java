/*
 * Gives each PlacedFeature a slot for its pipeline kinds, exposed through PlacementPipeline.Kinds,
 * and hands placeWithContext to PlacementPipeline.place when the feature switch and compat flag
 * allow. Inside place(level, generator, random, origin), the construction of PlacementContext is
 * wrapped so that a Ga2Region can supply its own context. The slot starts null and is written only
 * through ga2$setKinds.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.placement.PlacementPipeline;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Caches the placement pipeline's kinds per PlacedFeature and routes placement through PlacementPipeline.
@Mixin(value = PlacedFeature.class, priority = 5000)
public abstract class PlacedFeatureMixin implements PlacementPipeline.Kinds {

    /**
     * The field is volatile, so a value stored by one thread through ga2$setKinds is seen by
     * another thread calling ga2$kinds; it reads null until it has been set.
     */
    @Unique
    private volatile PlacementPipeline.KindsOf ga2$kinds;

    @Override public PlacementPipeline.KindsOf ga2$kinds() { return ga2$kinds; }
    @Override public void ga2$setKinds(PlacementPipeline.KindsOf kinds) { this.ga2$kinds = kinds; }

    // Replaces placeWithContext with the placement pipeline when enabled and allowed.
    @Inject(method = "placeWithContext", at = @At("HEAD"), cancellable = true)
    private void ga2$place(PlacementContext ctx, RandomSource random, BlockPos origin, CallbackInfoReturnable<Boolean> cir) {
        if (!FeatureHooks.enabled() || !FeaturesCompat.placementPipelineAllowed()) return;
        // The cast through Object is needed because the mixin class is not a PlacedFeature at
        // compile time. The pipeline's boolean becomes the result and the vanilla body is skipped.
        cir.setReturnValue(PlacementPipeline.place((PlacedFeature) (Object) this, ctx, random, origin));
    }

    // In a GA2 region with no top feature, reuse the region's placement context instead of constructing a new one;
    // falls back to the original constructor when the region provides none.
    @WrapOperation(method = "place(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;"
            + "Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z",
            at = @At(value = "NEW", target = "net/minecraft/world/level/levelgen/placement/PlacementContext"))
    private PlacementContext ga2$regionContext(WorldGenLevel level, ChunkGenerator generator,
                                               Optional<PlacedFeature> top, Operation<PlacementContext> original) {
        // A present top feature, a disabled switch or a level of another type always goes straight
        // to the original constructor.
        if (level instanceof Ga2Region r && top.isEmpty() && FeatureHooks.enabled()) {
            // The region is handed the generator. A null result is not returned, and control drops
            // through to the constructor.
            PlacementContext c = r.ga2$placementContext(generator);
            if (c != null) return c;
        }
        // The arguments pass through unchanged, so the fallback builds the same context vanilla
        // would.
        return original.call(level, generator, top);
    }
}
