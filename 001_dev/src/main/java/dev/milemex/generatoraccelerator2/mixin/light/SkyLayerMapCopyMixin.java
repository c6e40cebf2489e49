/*
 * Changes how the sky-light storage map copies its section-to-layer map. It wraps the clone call
 * inside copy() and prefers a copy built by the map itself. It falls back to the plain fastutil
 * clone when that copy is null.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.light.Ga2LayerMap;
import dev.milemex.generatoraccelerator2.light.Ga2SnapshotCopy;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/world/level/lighting/SkyLightSectionStorage$SkyDataLayerStorageMap")
public abstract class SkyLayerMapCopyMixin implements Ga2SnapshotCopy {
    /**
     * Only the clone invocation inside copy() is replaced, so the rest of copy() runs on whichever
     * map this returns.
     */
    @WrapOperation(method = "copy()Lnet/minecraft/world/level/lighting/SkyLightSectionStorage$SkyDataLayerStorageMap;", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;clone()Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;"))
    private Long2ObjectOpenHashMap<DataLayer> ga2$snapshot(
        Long2ObjectOpenHashMap<DataLayer> map,
        Operation<Long2ObjectOpenHashMap<DataLayer>> original
    ) {
        // Use the layer map's own copy when it has one, else the plain clone.
        Long2ObjectOpenHashMap<DataLayer> with = ((Ga2LayerMap) this).ga2$copyWith();
        // A null result falls back to calling the wrapped clone on the same map. The earlier cast
        // of this to Ga2LayerMap succeeds only if the target class implements that interface at
        // runtime.
        return with != null ? with : original.call(map);
    }
}
