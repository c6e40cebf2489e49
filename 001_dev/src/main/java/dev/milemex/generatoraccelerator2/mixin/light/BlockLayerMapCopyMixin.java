package dev.milemex.generatoraccelerator2.mixin.light;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.light.Ga2LayerMap;
import dev.milemex.generatoraccelerator2.light.Ga2SnapshotCopy;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Turns the snapshot copy of the block light map into a delta publish: when an
 * overlay map has been set via {@code ga2$copyWith}, {@code copy()} hands it
 * back instead of cloning the whole map. Without an overlay it falls through to
 * the vanilla clone.
 */
@Mixin(targets = "net.minecraft.world.level.lighting.BlockLightSectionStorage$BlockDataLayerStorageMap")
public abstract class BlockLayerMapCopyMixin implements Ga2SnapshotCopy {

    /**
     * The overlay is read at the moment copy() would clone. It is only non-null while the storage
     * mixin's swapSectionMap is inside copy(), because that mixin clears it in a finally block.
     */
    @WrapOperation(method = "copy()Lnet/minecraft/world/level/lighting/BlockLightSectionStorage$BlockDataLayerStorageMap;", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;clone()Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;"))
    private Long2ObjectOpenHashMap<DataLayer> ga2$snapshot(Long2ObjectOpenHashMap<DataLayer> working,
                                                           Operation<Long2ObjectOpenHashMap<DataLayer>> original) {
        Long2ObjectOpenHashMap<DataLayer> overlay = ((Ga2LayerMap) this).ga2$copyWith();
        // The overlay map itself is returned, not a clone of it. A null overlay means no delta
        // publish is in progress, so the working map is cloned as usual.
        return overlay != null ? overlay : original.call(working);
    }
}
