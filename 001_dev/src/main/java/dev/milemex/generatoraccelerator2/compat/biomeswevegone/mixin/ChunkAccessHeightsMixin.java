/*
 * Wraps the generator-height getter that another mixin merges into ChunkAccess, so every call runs
 * while holding one of 64 striped monitors picked from the instance's identity hash. Concurrent
 * calls on one chunk are serialized, while different chunks usually land on different stripes.
 * BiomesWeveGoneTerrain looks for this wrapper's merged method name before offering its step
 * handler.
 */
package dev.milemex.generatoraccelerator2.compat.biomeswevegone.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.biomeswevegone.BiomesWeveGoneTerrain;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Synchronizes {@code ChunkAccess.getHeight(ChunkGenerator, ...)} on a striped per-instance lock
 * from {@link BiomesWeveGoneTerrain#heightLock}. The method is added to {@code ChunkAccess} by
 * BWG's mixin; {@code require = 0} lets this wrapper be skipped when it is absent.
 */
@Mixin(value = ChunkAccess.class, priority = 2000)
public abstract class ChunkAccessHeightsMixin {
    /**
     * The second descriptor is the same signature in intermediary names, so the wrapper matches
     * under either mapping.
     */
    @WrapMethod(method = {
            "getHeight(Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/levelgen/Heightmap$Types;IILnet/minecraft/world/level/levelgen/RandomState;Z)I",
            "getHeight(Lnet/minecraft/class_2794;Lnet/minecraft/class_2902$class_2903;IILnet/minecraft/class_7138;Z)I"
    }, require = 0)
    @Dynamic("GeneratorHeightGetter.getHeight, merged by Oh The Biomes We've Gone's ChunkAccessMixin")
    private int ga2$lockedGeneratorHeight(ChunkGenerator generator, Heightmap.Types type, int x, int z,
                                          RandomState randomState, boolean generatorOnly,
                                          Operation<Integer> original) {
        // Identity hashing maps the same chunk to the same stripe on every call.
        synchronized (BiomesWeveGoneTerrain.heightLock(this)) {
            // Exiting the synchronized block releases the monitor even when the wrapped getter
            // throws.
            return original.call(generator, type, x, z, randomState, generatorOnly);
        }
    }
}
