package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.chunk.CarvingMask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * {@link CarvingMask} pre-sizes its {@code BitSet} for the whole column. Starting from a zero-word set
 * and letting it grow on the first {@code set()} keeps the mask's contents identical while skipping the
 * up-front allocation.
 */
@Mixin(CarvingMask.class)
public abstract class CarvingMaskSizeMixin {
    /**
     * Every CarvingMask built through this constructor gets a zero-length BitSet; the bit count it
     * would have used is discarded.
     */
    @ModifyArg(method = "<init>(II)V", at = @At(value = "INVOKE", target = "Ljava/util/BitSet;<init>(I)V"))
    private int ga2$noWordsYet(int bits) {
        // BitSet grows on demand, so later set() and get() calls behave as with the pre-sized set.
        return 0;
    }
}
