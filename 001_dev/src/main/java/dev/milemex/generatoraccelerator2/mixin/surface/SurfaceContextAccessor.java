/*
 * Exposes the private state of a surface-rule context through Mixin-generated getters, plus one
 * invoker for its private minimum-surface-level method, so other code can read a context without
 * reflection. Each getter reads the field when called, so it returns whatever value the context
 * holds at that moment.
 */
package dev.milemex.generatoraccelerator2.mixin.surface;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Mixin applies this interface onto SurfaceRules.Context when the class loads, and callers cast a
 * context instance to it.
 */
@Mixin(SurfaceRules.Context.class)
public interface SurfaceContextAccessor {
    @Accessor("system")
    SurfaceSystem ga2$system();

    @Accessor("randomState")
    RandomState ga2$randomState();

    @Accessor("chunk")
    ChunkAccess ga2$chunk();

    @Accessor("context")
    WorldGenerationContext ga2$context();

    @Accessor("lastUpdateXZ")
    long ga2$lastUpdateXZ();

    @Accessor("lastUpdateY")
    long ga2$lastUpdateY();

    @Accessor("blockX")
    int ga2$blockX();

    @Accessor("blockZ")
    int ga2$blockZ();

    @Accessor("blockY")
    int ga2$blockY();

    @Accessor("surfaceDepth")
    int ga2$surfaceDepth();

    @Accessor("waterHeight")
    int ga2$waterHeight();

    @Accessor("stoneDepthAbove")
    int ga2$stoneDepthAbove();

    @Accessor("stoneDepthBelow")
    int ga2$stoneDepthBelow();

    /**
     * Returns the supplier itself, not the biome, and calling get() on it yields the holder.
     */
    @Accessor("biome")
    Supplier<Holder<Biome>> ga2$biome();

    /**
     * Runs the private method on each call instead of reading a stored field.
     */
    @Invoker("getMinSurfaceLevel")
    int ga2$minSurfaceLevel();
}
