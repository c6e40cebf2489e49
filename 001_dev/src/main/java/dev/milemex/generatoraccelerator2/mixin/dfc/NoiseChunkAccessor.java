/*
 * Mixin-generated getters for NoiseChunk's private cell grid, interpolators, cell caches,
 * beardifier and surface-level cache, plus invokers for three of its private methods. Outside code
 * gets the same view of the chunk that its own methods use.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.class)
public interface NoiseChunkAccessor {
    /**
     * Grid sizes and block origins are read from the chunk, not recomputed, which keeps callers on
     * the chunk's own cell layout.
     */
    @Accessor("cellCountY") int ga2$cellCountY();
    @Accessor("cellNoiseMinY") int ga2$cellNoiseMinY();
    @Accessor("cellHeight") int ga2$cellHeight();
    @Accessor("cellWidth") int ga2$cellWidth();
    @Accessor("cellCountXZ") int ga2$cellCountXZ();
    @Accessor("cellStartBlockX") int ga2$cellStartBlockX();
    @Accessor("cellStartBlockY") int ga2$cellStartBlockY();
    @Accessor("cellStartBlockZ") int ga2$cellStartBlockZ();
    /**
     * An accessor returns the field's own reference, so these lists and the map below are the
     * chunk's live state; changes through them change the chunk.
     */
    @Accessor("interpolators") List<NoiseChunk.NoiseInterpolator> ga2$interpolators();
    @Accessor("cellCaches") List<DensityFunction> ga2$cellCaches();
    @Accessor("beardifier") DensityFunctions.BeardifierOrMarker ga2$beardifier();
    /**
     * Exposed under a name that differs from the field; the string names the field that is read.
     */
    @Accessor("preliminarySurfaceLevelCache") Long2IntMap ga2$surfaceLevelMemo();
    @Invoker("wrap") DensityFunction ga2$wrap(DensityFunction function);
    @Invoker("cachedClimateSampler") Climate.Sampler ga2$cachedClimateSampler(NoiseRouter router, List<Climate.ParameterPoint> spawnTarget);
    @Invoker("getInterpolatedState") BlockState ga2$getInterpolatedState();
}
