// Stand-in for Minecraft's DataLayerStorageMap: only the members this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.DataLayer;

/** Light layers by packed section position, with a small cache of recent lookups. */
public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
    private static final int CACHE_SIZE = 2;
    protected final Long2ObjectOpenHashMap<DataLayer> map;
    private final long[] lastSectionKeys = new long[CACHE_SIZE];
    private final DataLayer[] lastSections = new DataLayer[CACHE_SIZE];
    private boolean cacheEnabled;

    protected DataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
        this.map = map;
        clearCache();
        this.cacheEnabled = true;
    }

    public abstract M copy();

    @Nullable
    public DataLayer getLayer(long sectionPos) {
        if (cacheEnabled) {
            for (int i = 0; i < CACHE_SIZE; i++) if (sectionPos == lastSectionKeys[i]) return lastSections[i];
        }
        DataLayer layer = map.get(sectionPos);
        if (layer == null) return null;
        if (cacheEnabled) {
            for (int i = CACHE_SIZE - 1; i > 0; i--) {
                lastSectionKeys[i] = lastSectionKeys[i - 1];
                lastSections[i] = lastSections[i - 1];
            }
            lastSectionKeys[0] = sectionPos;
            lastSections[0] = layer;
        }
        return layer;
    }

    /** Replaces the section's layer by a copy of it (so it can be changed alone) and returns the copy. */
    public DataLayer copyDataLayer(long sectionPos) {
        DataLayer layer = map.get(sectionPos);
        // A missing layer throws IllegalStateException here; Minecraft copies straight from the
        // lookup and fails with NullPointerException.
        if (layer == null) throw new IllegalStateException("Trying to copy a non-existent layer");
        DataLayer copy = layer.copy();
        map.put(sectionPos, copy);
        clearCache();
        return copy;
    }

    public void clearCache() {
        for (int i = 0; i < CACHE_SIZE; i++) {
            lastSectionKeys[i] = Long.MAX_VALUE;
            lastSections[i] = null;
        }
    }
}
