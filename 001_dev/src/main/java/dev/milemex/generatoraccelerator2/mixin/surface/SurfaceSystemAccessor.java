/*
 * Generated accessor and invoker interface onto SurfaceSystem's private fields and methods.
 * Callers cast a SurfaceSystem to this interface to read its default block, sea level, noises,
 * random factory and clay bands, and to call its secondary surface, band and biome extension
 * helpers.
 */
package dev.milemex.generatoraccelerator2.mixin.surface;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to the vanilla surface system's state and helpers. */
@Mixin(SurfaceSystem.class)
public interface SurfaceSystemAccessor {
    @Accessor("defaultBlock")
    BlockState ga2$defaultBlock();

    @Accessor("seaLevel")
    int ga2$seaLevel();

    @Accessor("surfaceNoise")
    NormalNoise ga2$surfaceNoise();

    @Accessor("surfaceSecondaryNoise")
    NormalNoise ga2$surfaceSecondaryNoise();

    @Accessor("noiseRandom")
    PositionalRandomFactory ga2$noiseRandom();

    @Accessor("clayBands")
    BlockState[] ga2$clayBands();

    @Accessor("clayBandsOffsetNoise")
    NormalNoise ga2$clayBandsOffsetNoise();

    /**
     * Invokers call SurfaceSystem's private method directly, with the arguments given.
     */
    @Invoker("getSurfaceSecondary")
    double ga2$getSurfaceSecondary(int x, int z);

    @Invoker("getBand")
    BlockState ga2$getBand(int x, int y, int z);

    /**
     * Works on the passed column in place and returns nothing.
     */
    @Invoker("erodedBadlandsExtension")
    void ga2$erodedBadlandsExtension(BlockColumn column, int x, int z, int seaLevel, LevelHeightAccessor level);

    /**
     * The mutable position is a scratch value supplied by the caller.
     */
    @Invoker("frozenOceanExtension")
    void ga2$frozenOceanExtension(int seaLevel, Biome biome, BlockColumn column, BlockPos.MutableBlockPos scratch, int x, int z, int surfaceDepth);
}
