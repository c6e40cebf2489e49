/*
 * Decides per placed feature whether placement goes through the pipeline's patch path or the
 * captured original operation. All four gates must pass: the system-property switch, global
 * feature hooks, this hook's permission, and a read-only check on the feature.
 */
package dev.milemex.generatoraccelerator2.features.placement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;

import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.features.FeatureHooks;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Routes a placed feature's placement through {@link PlacementPipeline#patchTry} when the feature
 * only reads, and otherwise calls the original placement.
 */
public final class PatchRepeats {
    private PatchRepeats() {
    }

    /**
     * Read once at class load; only the exact string "false" disables it, so an unset property or
     * "False" leaves it on.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.patchRepeats"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("features.patchRepeats");

    static final VerifyCounter VERIFY = new VerifyCounter("patchRepeats");

    public static final LongAdder TRIED = new LongAdder();

    public static final LongAdder SKIPPED = new LongAdder();

    public static boolean place(
            PlacedFeature inner,
            WorldGenLevel level,
            ChunkGenerator generator,
            RandomSource random,
            BlockPos pos,
            Operation<Boolean> original,
            LocalLongRef stamp
    ) {
        // The checks short-circuit left to right, so the feature inspection runs only when every
        // switch is on; e.g. with the property "false", every feature takes the original call.
        if (!ENABLED || !FeatureHooks.enabled() || !HOOK.allowed() || !PlacementPipeline.readsOnly(inner)) {
            return original.call(inner, level, generator, random, pos);
        }
        // Only this path receives the stamp reference; the original call never sees it.
        return PlacementPipeline.patchTry(inner, level, generator, random, pos, stamp);
    }
}
