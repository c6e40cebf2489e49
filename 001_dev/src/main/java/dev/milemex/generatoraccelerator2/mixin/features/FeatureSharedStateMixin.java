package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.fast.RawPlace;
import dev.milemex.generatoraccelerator2.features.modded.FeatureCopies;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Shared-state hook for {@link Feature}s whose mutable instance state is shared
 * across the threads that run chunk generation.
 *
 * <p>This wrap handles three modes by {@link ModdedFeatures} profile:
 * <ul>
 *   <li><b>copies</b>: the placement is forwarded to a per-thread copy from
 *       {@link FeatureCopies};</li>
 *   <li><b>init</b>: once the instance is ready for the level, placement runs
 *       without the lock; otherwise it runs under the lock and the state is published;</li>
 *   <li><b>lock</b>: placements are serialized on the profile's lock.</li>
 * </ul>
 */
@Mixin(value = Feature.class, priority = 5000)
public abstract class FeatureSharedStateMixin {
    /**
     * Wraps the whole place call, so the copy, lock and raw paths sit around every other injection
     * into place.
     */
    @WrapMethod(method = "place(Lnet/minecraft/world/level/levelgen/feature/configurations/FeatureConfiguration;Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z")
    private boolean ga2$sharedState(FeatureConfiguration config, WorldGenLevel level,
            ChunkGenerator generator, RandomSource random, BlockPos origin,
            Operation<Boolean> original) {
        // only features with a profile take the shared-state paths below
        ModdedFeatures.Profile profile = level instanceof WorldGenRegion && FeatureHooks.enabled()
                ? ModdedFeatures.of(getClass()) : null;
        // Without a profile (wrong level type, hooks off, or an unlisted feature) only the raw
        // path applies.
        if (profile == null) {
            return ga2$place(config, level, generator, random, origin, original);
        }
        if (profile.copies()) {
            // forThread may return null, this instance, or another thread's private instance.
            Object copy = FeatureCopies.forThread(this);
            // another instance: forward the call to it; this instance: place here
            if (copy != null && copy != this) {
                // The copy runs its own place, which passes through this wrap again and takes the
                // copy == this branch.
                return ((Feature<FeatureConfiguration>) copy).place(config, level, generator, random, origin);
            }
            if (copy != null) {
                // Counted here because this branch returns before the shared placed() call below.
                ModdedFeatures.placed(profile);
                return ga2$place(config, level, generator, random, origin, original);
            }
        }
        ModdedFeatures.placed(profile);
        // A profile with neither a copy nor a lock places with no synchronization.
        if (profile.lock() == null) {
            return ga2$place(config, level, generator, random, origin, original);
        }
        // init mode: once ready, place without the lock
        if (profile.init() != null && profile.init().ready(this, level)) {
            // Once ready, placement skips both the lock and RawPlace.
            return original.call(config, level, generator, random, origin);
        }
        // Until ready, placements for this profile run one at a time on the shared lock.
        synchronized (profile.lock()) {
            boolean result = original.call(config, level, generator, random, origin);
            if (profile.init() != null) {
                // Published while the lock is still held, so the next thread's ready() check sees
                // the finished state.
                profile.init().publish(this, level);
            }
            return result;
        }
    }

    /**
     * RawPlace is tried first; vanilla place runs only if RawPlace declines.
     */
    @Unique
    private boolean ga2$place(FeatureConfiguration config, WorldGenLevel level,
            ChunkGenerator generator, RandomSource random, BlockPos origin,
            Operation<Boolean> original) {
        // null from RawPlace means no raw placement applies, so the original runs instead
        Boolean raw = RawPlace.place((Feature<?>) (Object) this, config, level, random, origin);
        // A null result means RawPlace does not handle this feature, so vanilla place runs.
        return raw != null ? raw : original.call(config, level, generator, random, origin);
    }

}
