/*
 * Lets SurfaceBuilder take over SurfaceSystem.buildSurface, cancelling vanilla only when
 * SurfaceBuilder reports success. For sampled chunks with hooks enabled, the chunk is copied twice
 * before building. Vanilla runs on one copy to produce the expected result, and the other keeps
 * the untouched state for comparison. When SurfaceBuilder succeeds, the pre-build copy, the
 * vanilla result and the real chunk go to the verifier.
 */
package dev.milemex.generatoraccelerator2.mixin.surface;

import dev.milemex.generatoraccelerator2.chunkio.ChunkCopy;
import dev.milemex.generatoraccelerator2.surface.SurfaceBuilder;
import dev.milemex.generatoraccelerator2.surface.SurfaceHooks;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces vanilla surface building with {@link SurfaceBuilder} when it succeeds, verifying sampled chunks against vanilla. */
@Mixin(value = SurfaceSystem.class, priority = 5000)
public abstract class SurfaceSystemMixin {

    @Inject(method = "buildSurface", at = @At("HEAD"), cancellable = true)
    private void ga2$buildSurface(final RandomState random, final BiomeManager biomeManager,
                                  final Registry<Biome> biomes, final boolean useLegacyRandom,
                                  final WorldGenerationContext context, final ChunkAccess chunk,
                                  final NoiseChunk noiseChunk, final SurfaceRules.RuleSource ruleSource,
                                  final CallbackInfo ci) {
        ProtoChunk expected = null;
        ProtoChunk before = null;
        // Only chunks that the verifier samples pay for the two copies and the extra vanilla
        // build.
        if (SurfaceHooks.enabled() && SurfaceHooks.VERIFY.sample(chunk)) {
            // Taken before anything touches the chunk, so the comparison can see the starting
            // state.
            before = ChunkCopy.copy((ProtoChunk) chunk, biomes);
            final ProtoChunk copy = ChunkCopy.copy((ProtoChunk) chunk, biomes);
            // The nested buildSurface call passes through this same injector again, now on the
            // copy.
            SurfaceHooks.runVanilla(() -> ((SurfaceSystem) (Object) this).buildSurface(
                    random, biomeManager, biomes, useLegacyRandom, context, copy, noiseChunk, ruleSource));
            expected = copy;
        }
        // If build returns false, the callback is left uncancelled and vanilla builds the real
        // chunk, with no comparison made.
        if (SurfaceBuilder.build((SurfaceSystem) (Object) this, random, biomeManager, biomes, useLegacyRandom,
                context, chunk, noiseChunk, ruleSource)) {
            if (expected != null) {
                // Comparison happens only after SurfaceBuilder has written into the real chunk.
                SurfaceHooks.VERIFY.compare(before, expected, chunk);
            }
            ci.cancel();
        }
    }
}
