package dev.milemex.generatoraccelerator2.mixin.light;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.light.Ga2LayerMap;
import dev.milemex.generatoraccelerator2.light.Ga2SnapshotCopy;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_2804;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/class_3569$class_3570")
public abstract class SkyLayerMapCopyMixin implements Ga2SnapshotCopy {
    @WrapOperation(method = "method_15572()Lnet/minecraft/class_3569$class_3570;", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;clone()Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;"))
    private Long2ObjectOpenHashMap<class_2804> ga2$snapshot(
        Long2ObjectOpenHashMap<class_2804> map,
        Operation<Long2ObjectOpenHashMap<class_2804>> original
    ) {
        // Use the layer map's own copy when it has one, else the plain clone.
        Long2ObjectOpenHashMap<class_2804> with = ((Ga2LayerMap) this).ga2$copyWith();
        return with != null ? with : original.call(map);
    }
}
