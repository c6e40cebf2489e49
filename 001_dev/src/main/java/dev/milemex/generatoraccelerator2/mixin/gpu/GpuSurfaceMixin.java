package dev.milemex.generatoraccelerator2.mixin.gpu;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.gpu.GpuSteps;
import dev.milemex.generatoraccelerator2.gpu.GpuSurfaceJob;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.util.function.Function;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2791;
import net.minecraft.class_3754;
import net.minecraft.class_4543;
import net.minecraft.class_5138;
import net.minecraft.class_5284;
import net.minecraft.class_5868;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the surface step through the GPU surface job while keeping vanilla as fallback.
 */
@Mixin(value = class_3754.class, priority = 5000)
public abstract class GpuSurfaceMixin {

    /**
     * Hands the surface step to {@link GpuSurfaceJob#apply}, cancelling vanilla when it reports the
     * job as handled. When {@link GpuSteps#cpuOnlyNow} is set, any attached surface job is discarded
     * and vanilla runs.
     */
    @Inject(
            method = "method_41538(Lnet/minecraft/class_2791;Lnet/minecraft/class_5868;Lnet/minecraft/class_7138;Lnet/minecraft/class_5138;Lnet/minecraft/class_4543;Lnet/minecraft/class_2378;Lnet/minecraft/class_6748;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ga2$gpuSurface(
            class_2791 chunk,
            class_5868 context,
            class_7138 randomState,
            class_5138 structures,
            class_4543 biomeManager,
            class_2378<class_1959> biomes,
            class_6748 blender,
            CallbackInfo ci
    ) {
        // CPU fallback: drop any surface job still attached to the chunk.
        if (GpuSteps.cpuOnlyNow()) {
            // Returning without cancelling lets vanilla build the surface on the CPU.
            GpuSurfaceJob.discard(chunk);
            return;
        }
        var self = (class_3754) (Object) this;
        // Casts the holder value to class_5284; a different type would throw here.
        class_5284 settings = (class_5284) self.method_41541().comp_349();
        // The copy lambda re-enters this method for a copy of the chunk, so this injection runs
        // again for it.
        if (GpuSurfaceJob.apply(
                chunk,
                copy -> self.method_41538(copy, context, randomState, structures, biomeManager, biomes, blender),
                () -> ColumnHooks.records(randomState.method_42372(), randomState, biomeManager, biomes,
                        settings.comp_483(), context, chunk, settings.comp_478()))) {
            // Vanilla is skipped only when apply reports the job handled.
            ci.cancel();
        }
    }

    /**
     * Returns no noise chunk when the chunk is served by a GPU terrain view.
     */
    @WrapOperation(
            method = "method_41538(Lnet/minecraft/class_2791;Lnet/minecraft/class_5868;Lnet/minecraft/class_7138;Lnet/minecraft/class_5138;Lnet/minecraft/class_4543;Lnet/minecraft/class_2378;Lnet/minecraft/class_6748;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_2791;method_38255(Ljava/util/function/Function;)Lnet/minecraft/class_6568;"
            )
    )
    private class_6568 ga2$gpuTerrain(
            class_2791 chunk,
            Function<class_2791, class_6568> factory,
            Operation<class_6568> original) {
        // A null noise chunk here is what GpuSurfaceContextMixin detects to use the GPU surface
        // levels.
        if (GpuTerrain.viewOf(chunk)) {
            return null;
        }
        return original.call(chunk, factory);
    }
}
