package dev.milemex.generatoraccelerator2.mixin.dfc;

import dev.milemex.generatoraccelerator2.dfc.runtime.FastFill;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NoiseBasedChunkGenerator.class, priority = 5000)
public abstract class FastFillMixin {
    /**
     * Shadow of the generator's settings holder, read only to pass the default block to the fast
     * path.
     */
    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    @Shadow
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender, RandomState randomState) {
        // Never runs: Mixin binds calls here to the generator's own private method.
        throw new AssertionError();
    }

    @Inject(method = "doFill", at = @At("HEAD"), cancellable = true)
    private void ga2$fastFill(Blender blender, StructureManager structures, RandomState randomState,
                              ChunkAccess chunk, int minCellY, int cellCountY, CallbackInfoReturnable<ChunkAccess> cir) {
        // Checked before any noise chunk is created, so a disabled fast path leaves doFill to
        // vanilla.
        if (!FastFill.ENABLED) return;
        // Uses the chunk's get-or-create hook with the generator's own factory, so a noise chunk
        // the chunk already holds is reused instead of rebuilt.
        NoiseChunk noisechunk = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structures, blender, randomState));
        if (FastFill.applies(noisechunk)) {
            // Setting the return value cancels doFill, so vanilla filling is skipped. When applies
            // is false, the noise chunk stays on the chunk for vanilla to pick up.
            cir.setReturnValue(FastFill.fill(chunk, noisechunk,
                    this.settings.value().defaultBlock(), minCellY, cellCountY));
        }
    }
}
