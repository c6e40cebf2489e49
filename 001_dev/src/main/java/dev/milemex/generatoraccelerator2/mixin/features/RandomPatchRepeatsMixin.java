/*
 * Redirects every inner placed-feature placement that the random patch feature makes during its
 * own place method into PatchRepeats, passing along the vanilla call as an Operation. A long
 * stamp, held by MixinExtras, is shared by all these wrapped calls within one run of the patch
 * feature's place, so state set on one attempt can be read on the next.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;

import dev.milemex.generatoraccelerator2.features.placement.PatchRepeats;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.RandomPatchFeature;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Random patch feature: each call of the inner placed feature's
 * {@code place} inside {@code place} is handed to
 * {@link PatchRepeats}, with a stamp shared across the calls.
 */
@Mixin(value = RandomPatchFeature.class, priority = 5000)
public abstract class RandomPatchRepeatsMixin {

    /**
     * The descriptor matches only the four-argument PlacedFeature.place that returns boolean. The
     * shared stamp is a fresh local for each run of the outer place method.
     */
    @WrapOperation(
        method = "place",
        at = @At(
            value = "INVOKE",
            target = ""
                + "Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;place("
                + "Lnet/minecraft/world/level/WorldGenLevel;"
                + "Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                + "Lnet/minecraft/util/RandomSource;"
                + "Lnet/minecraft/core/BlockPos;"
                + ")Z"
        )
    )
    private boolean ga2$tryOnce(
        PlacedFeature inner, WorldGenLevel level, ChunkGenerator generator,
        RandomSource random, BlockPos pos, Operation<Boolean> original,
        @Share("ga2$patchStamp") LocalLongRef stamp
    ) {
        // Whatever boolean PatchRepeats returns stands in for the inner call's result. Handing
        // over the original Operation lets it run the vanilla placement when needed.
        return PatchRepeats.place(
            inner, level, generator, random, pos, original, stamp);
    }
}
