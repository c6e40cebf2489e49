package dev.milemex.generatoraccelerator2.compat.zeta.mixin;

import dev.milemex.generatoraccelerator2.compat.zeta.ZetaClusters;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Zeta's {@code ClusterBasedGenerator.generateChunkPart} to {@link ZetaClusters}; when it reports the part
 * as handled, the original method is skipped. {@code require = 0}, so a missing target is a no-op.
 */
@Mixin(targets = "org.violetmoon.zeta.world.generator.multichunk.ClusterBasedGenerator", priority = 5000)
public abstract class ClusterBasedGeneratorMixin {

    /**
     * Runs at the head with priority 5000, before the original body, so the whole part can be
     * replaced; with require 0 a signature mismatch leaves the method untouched instead of failing
     * the load.
     */
    @Inject(method = "generateChunkPart", at = @At("HEAD"), cancellable = true, require = 0)
    private void ga2$walkInReach(BlockPos src, ChunkGenerator generator, Random random,
                                 BlockPos chunkCorner, WorldGenRegion world, CallbackInfo ci) {
        // A true return means the part was fully handled, so cancelling skips the original body;
        // on false the original body still runs unchanged.
        if (ZetaClusters.generateChunkPart(this, src, generator, random, chunkCorner, world)) {
            ci.cancel();
        }
    }
}
