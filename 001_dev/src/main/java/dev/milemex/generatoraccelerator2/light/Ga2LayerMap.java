/*
 * Access to a map of light layers keyed by long section: one layer or null, the whole map, and a
 * getter and setter pair, ga2$copyWith, for a nullable second map of the same type.
 */
package dev.milemex.generatoraccelerator2.light;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.DataLayer;

public interface Ga2LayerMap {

    @Nullable Long2ObjectOpenHashMap<DataLayer> ga2$copyWith();

    void ga2$copyWith(@Nullable Long2ObjectOpenHashMap<DataLayer> source);

    @Nullable DataLayer ga2$layer(long section);

    Long2ObjectOpenHashMap<DataLayer> ga2$map();

}
