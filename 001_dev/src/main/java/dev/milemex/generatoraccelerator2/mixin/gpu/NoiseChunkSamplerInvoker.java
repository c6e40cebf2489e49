/*
 * Calls the private cachedClimateSampler method of a NoiseChunk, which builds a climate sampler
 * from a noise router and a list of climate points.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the NoiseChunk's {@code cachedClimateSampler} to build its climate sampler. */
@Mixin(NoiseChunk.class)
public interface NoiseChunkSamplerInvoker {
    /**
     * Not static, so it is called on a NoiseChunk instance cast to this interface.
     */
    @Invoker("cachedClimateSampler")
    Climate.Sampler ga2$cachedClimateSampler(NoiseRouter router, List<Climate.ParameterPoint> spawnPoints);
}
