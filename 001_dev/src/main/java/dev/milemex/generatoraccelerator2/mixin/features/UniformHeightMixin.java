package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Thread safety for the warn-once set used in {@link UniformHeight#sample}: the {@code add} call
 *  is guarded by synchronizing on the set object itself, since {@code sample} can run on several
 *  worker threads at once. */
@Mixin(UniformHeight.class)
public abstract class UniformHeightMixin {

    @WrapOperation(method = "sample",
            at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/LongSet;add(J)Z"))
    private boolean ga2$syncWarned(LongSet set, long key, Operation<Boolean> original) {
        // The lock is the set instance, so every caller that shares a set is serialized, while
        // separate sets don't block each other.
        synchronized (set) {
            return original.call(set, key);
        }
    }
}
