package dev.milemex.generatoraccelerator2.light;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.DataLayer;

/**
 * The light section storage members the faster propagation code touches; implemented on the storage by a
 * mixin.
 */
public interface Ga2LightStorage {

    /**
     * These mirror the setStoredLevel pair on Ga2LightEngine.
     */
    void ga2$setStoredLevel(long packed, int level);

    void ga2$setStoredLevel(long pos, long packed, int level);

    @Nullable DataLayer ga2$layer(long layerPos);

    /** Whether the storage holds a light layer for the section. */
    default boolean ga2$hasData(long sectionPos) {
        return ga2$layer(sectionPos) != null;
    }

}
