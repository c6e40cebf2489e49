/*
 * Intercepts PalettedContainer.pack at its start. When the FastPack switch is on, the container's
 * data and the strategy go to FastPack while the lock is held, and a non-null result becomes the
 * return value.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.FastPack;

import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces {@code pack(Strategy)} with the extraction in {@link FastPack}, done under the container's
 * lock. When {@link FastPack#pack} returns {@code null}, vanilla runs untouched.
 */
@Mixin(value = PalettedContainer.class, priority = 5000)
public abstract class PalettedContainerPackMixin<T> {

    @Inject(method = "pack", at = @At("HEAD"), cancellable = true)
    private void ga2$pack(Strategy<T> strategy, CallbackInfoReturnable<PalettedContainerRO.PackedData<T>> cir) {
        // When the switch is off, this returns before the lock is taken, so vanilla runs with no
        // added work.
        if (!FastPack.enabled()) {
            return;
        }
        PalettedContainer<T> self = (PalettedContainer<T>) (Object) this;
        // The lock is held for the whole extraction so the data being read stays in place;
        // releasing it in finally frees it even if FastPack.pack throws.
        self.acquire();
        try {
            PalettedContainerRO.PackedData<T> packed = FastPack.pack(self.data, strategy);
            if (packed != null) {
                cir.setReturnValue(packed);
            }
        } finally {
            self.release();
        }
    }
}
