package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.api.FeatureFastPath;
import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dispatches registered feature fast paths on plain {@link Ga2Region}s.
 *
 * <p>
 * The fast path is looked up by the feature's class in the
 * {@link FeatureFastPath} registry. It only fires when the level is a plain
 * {@code Ga2Region} and feature hooks are enabled; everything else runs vanilla.
 */
@Mixin(value = Feature.class, priority = 5000)
public abstract class FeatureMixin {

    /**
     * Runs the registered fast path for this feature's class instead of vanilla
     * {@code place}. A {@link FeatureFastPath#FALLBACK} result lets vanilla run;
     * any other result is returned as the placement outcome.
     */
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/configurations/FeatureConfiguration;"
            + "Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;"
            + "Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z",
            at = @At("HEAD"), cancellable = true)
    private void ga2$registeredPlace(FeatureConfiguration config, WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos origin, CallbackInfoReturnable<Boolean> cir) {
        // Looked up by the runtime class, so a subclass needs its own entry to take a fast path.
        FeatureFastPath path = FeatureFastPath.lookup(getClass());
        if (path == null) {
            return; // no registered fast path: vanilla
        }
        // Only a plain Ga2Region with hooks enabled qualifies; any other level runs vanilla place.
        if (level instanceof Ga2Region region && region.ga2$plain() && FeatureHooks.enabled()) {
            // vanilla's write check must hold before the fast placement
            if (!level.ensureCanWrite(origin)) {
                // Reports failure without placing when the origin is outside the writable area, as
                // vanilla would.
                cir.setReturnValue(false);
                return;
            }
            // Mirrors the context vanilla builds, with no top-level feature holder.
            FeaturePlaceContext<?> ctx = new FeaturePlaceContext<>(
                    Optional.empty(), level, generator, random, origin, config);
            Object result = path.place(ctx, region);
            // Compared by identity with the sentinel; every other result must be a Boolean or the
            // cast below throws.
            if (result == FeatureFastPath.FALLBACK) {
                FeatureStats.fallback(getClass());
                // Returning without setting cir means no placement happened on this call.
                return; // cir untouched: vanilla place runs
            }
            FeatureStats.fast(getClass());
            cir.setReturnValue((Boolean) result);
            return;
        }
    }
}
