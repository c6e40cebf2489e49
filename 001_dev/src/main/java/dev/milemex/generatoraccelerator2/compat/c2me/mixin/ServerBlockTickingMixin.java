/*
 * Swaps the iterator that C2ME's filterFluidTicks takes over a ShortList for a PostProcessingLocks
 * wrapper, so every call on the walk holds that list's monitor.
 */
package dev.milemex.generatoraccelerator2.compat.c2me.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.c2me.PostProcessingLocks;

import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortListIterator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Walks the post-processing list in C2ME's fluid tick filtering under the list's own lock.
 */
@Mixin(targets = "com.ishland.c2me.rewrites.chunksystem.common.statuses.ServerBlockTicking")
public abstract class ServerBlockTickingMixin {

  /**
   * require = 0 lets this injection match no call without failing.
   */
  @WrapOperation(
      method = "filterFluidTicks",
      at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/shorts/ShortList;iterator()Lit/unimi/dsi/fastutil/shorts/ShortListIterator;"),
      require = 0)
  private static ShortListIterator ga2$lockedWalk(ShortList list, Operation<ShortListIterator> original) {
    // The original iterator is still created before the lock is taken; only the calls made on it
    // afterwards are locked.
    return PostProcessingLocks.iterator(list, original.call((Object) list));
  }
}
