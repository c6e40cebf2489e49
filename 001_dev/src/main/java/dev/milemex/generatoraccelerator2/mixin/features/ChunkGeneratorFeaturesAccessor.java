/*
 * Gives read access to ChunkGenerator's private per-step feature plan, which is held as a supplier
 * of a list of StepFeatureData.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads {@link ChunkGenerator}'s private per-step feature plan. */
@Mixin(ChunkGenerator.class)
public interface ChunkGeneratorFeaturesAccessor {
    /**
     * Returns the supplier itself; calling get() on it yields the list.
     */
    @Accessor("featuresPerStep")
    Supplier<List<FeatureSorter.StepFeatureData>> ga2$featuresPerStep();
}
