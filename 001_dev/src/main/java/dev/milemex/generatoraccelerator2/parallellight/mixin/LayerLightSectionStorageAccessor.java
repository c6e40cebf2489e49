/*
 * Opens private members of the light section storage: the section map being updated, the two sets
 * of section keys that record change, and invokers for the per-section light check and for map
 * upkeep.
 */
package dev.milemex.generatoraccelerator2.parallellight.mixin;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LayerLightSectionStorage.class)
public interface LayerLightSectionStorageAccessor {
    @Accessor("updatingSectionData")
    DataLayerStorageMap<?> ga2pl$updatingSectionData();

    @Accessor("changedSections")
    LongSet ga2pl$changedSections();

    /**
     * After every helper has finished, the parallel job merges each worker's own affected set into
     * this one.
     */
    @Accessor("sectionsAffectedByLightUpdates")
    LongSet ga2pl$sectionsAffectedByLightUpdates();

    @Invoker("lightOnInSection")
    boolean ga2pl$lightOnInSection(long section);

    @Invoker("markNewInconsistencies")
    void ga2pl$markNewInconsistencies(LightEngine<?, ?> engine);

    @Invoker("swapSectionMap")
    void ga2pl$swapSectionMap();
}
