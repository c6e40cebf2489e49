/*
 * Wraps a structure start's placeInChunk so that calls on the same start run one at a time, while
 * different starts can still place in parallel. FeatureCensus.structureStart returns a value
 * before the lock is taken, and structureEnd receives it afterwards. The measured span therefore
 * includes any wait for the lock.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.features.FeatureCensus;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Lets only one thread at a time place a given structure start, and times each placement for
 * {@link FeatureCensus}.
 */
@Mixin(StructureStart.class)
public abstract class StructureStartMixin {
    @WrapMethod(method = "placeInChunk")
    private void ga2$onePlacementAtATime(WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk,
            Operation<Void> original) {
        long t0 = FeatureCensus.structureStart();
        try {
            // The lock is the start object itself, so two chunks placing the same start wait for
            // each other.
            synchronized (this) {
                original.call(level, structures, generator, random, box, chunk);
            }
        } finally {
            // Placed in finally so the timing is closed even when placement throws.
            FeatureCensus.structureEnd(t0);
        }
    }
}
