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
 * Read-only view of the surface rule context's private state, plus its minimum surface level
 * helper.
 */
@Mixin(SurfaceRules.Context.class)
public interface SurfaceContextAccessor {
    @Accessor("f_189535_")
    SurfaceSystem ga2$system();

    @Accessor("f_224614_")
    RandomState ga2$randomState();

    @Accessor("f_189540_")
    ChunkAccess ga2$chunk();

    @Accessor("f_189544_")
    WorldGenerationContext ga2$context();

    /**
     * Last update keys for XZ and Y; comparing them tells whether the cached column or block
     * values are still current.
     */
    @Accessor("f_189545_")
    long ga2$lastUpdateXZ();

    @Accessor("f_189553_")
    long ga2$lastUpdateY();

    @Accessor("f_189546_")
    int ga2$blockX();

    @Accessor("f_189547_")
    int ga2$blockZ();

    @Accessor("f_189557_")
    int ga2$blockY();

    @Accessor("f_189548_")
    int ga2$surfaceDepth();

    @Accessor("f_189558_")
    int ga2$waterHeight();

    @Accessor("f_189560_")
    int ga2$stoneDepthAbove();

    @Accessor("f_189559_")
    int ga2$stoneDepthBelow();

    @Accessor("f_189555_")
    Supplier<Holder<Biome>> ga2$biome();

    /**
     * Calls the context's own computation of the minimum surface level so results match vanilla.
     */
    @Invoker("m_189583_")
    int ga2$minSurfaceLevel();
}
