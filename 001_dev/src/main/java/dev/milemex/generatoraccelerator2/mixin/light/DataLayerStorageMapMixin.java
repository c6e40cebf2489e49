/*
 * ga2$layer serves lookups from two parallel arrays indexed by FastLight.layerSlot and falls back
 * to map.get on a miss. When FastLight.on and vanilla caching is enabled, getLayer is answered
 * through it. The clearCache hook empties both arrays, so cached layers never outlive vanilla's
 * own invalidation. The overlay field is only stored and returned here; callers set it around copy
 * and clear it afterwards.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.Ga2LayerMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Direct mapped getter cache in front of {@code map.get}, plus the overlay map
 * used for delta publishing.
 */
@Mixin(value = DataLayerStorageMap.class, priority = 5000)
public abstract class DataLayerStorageMapMixin implements Ga2LayerMap {

    @Shadow
    private boolean cacheEnabled;

    @Shadow
    @Final
    protected Long2ObjectOpenHashMap<DataLayer> map;

    // getter cache: 32 direct mapped entries (full-key compare, collisions overwrite), empty key Long.MAX_VALUE
    @Unique
    private final long[] ga2$keys = ga2$emptyKeys();
    /**
     * A slot's layer is valid only while ga2$keys holds the requested key in the same slot.
     */
    @Unique
    private final DataLayer[] ga2$layers = new DataLayer[FastLight.LAYER_SLOTS];
    // delta publish overlay, see Ga2LayerMap
    @Unique
    @Nullable
    private Long2ObjectOpenHashMap<DataLayer> ga2$copyWith;

    @Unique
    private static long[] ga2$emptyKeys() {
        long[] keys = new long[FastLight.LAYER_SLOTS];
        // Every slot starts empty, so the first lookup of any section goes to the map.
        java.util.Arrays.fill(keys, Long.MAX_VALUE);
        return keys;
    }

    // with the cache disabled the map is always read directly
    @Override
    public DataLayer ga2$layer(long sectionKey) {
        // The vanilla cacheEnabled flag also governs this cache, so lookups made while it is off
        // never see stale entries.
        if (!cacheEnabled) {
            return map.get(sectionKey);
        }
        int slot = FastLight.layerSlot(sectionKey);
        if (ga2$keys[slot] == sectionKey) {
            return ga2$layers[slot];
        }
        DataLayer layer = map.get(sectionKey);
        // misses are not cached
        if (layer != null) {
            // A colliding key overwrites the previous occupant, so two sections sharing a slot
            // keep evicting each other.
            ga2$keys[slot] = sectionKey;
            ga2$layers[slot] = layer;
        }
        return layer;
    }

    @Override
    public Long2ObjectOpenHashMap<DataLayer> ga2$map() {
        return map;
    }

    /**
     * Passing null removes the overlay, and copy() then falls back to a normal clone.
     */
    @Override
    public void ga2$copyWith(@Nullable Long2ObjectOpenHashMap<DataLayer> map) {
        ga2$copyWith = map;
    }

    @Override
    @Nullable
    public Long2ObjectOpenHashMap<DataLayer> ga2$copyWith() {
        return ga2$copyWith;
    }

    @Inject(method = "getLayer", at = @At("HEAD"), cancellable = true)
    private void ga2$getLayer(long sectionKey, CallbackInfoReturnable<DataLayer> cir) {
        // Otherwise vanilla getLayer runs unchanged.
        if (FastLight.on && cacheEnabled) {
            cir.setReturnValue(ga2$layer(sectionKey));
        }
    }

    // empty the getter cache whenever vanilla clears its own
    @Inject(method = "clearCache", at = @At("RETURN"))
    private void ga2$clearCache(CallbackInfo ci) {
        // This covers a clearCache call made before the arrays are assigned.
        if (ga2$keys != null) {
            java.util.Arrays.fill(ga2$keys, Long.MAX_VALUE);
            java.util.Arrays.fill(ga2$layers, null);
        }
    }
}
