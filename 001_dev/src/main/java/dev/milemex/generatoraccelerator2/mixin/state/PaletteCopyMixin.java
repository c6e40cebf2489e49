package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.PaletteCopy;

import java.util.Arrays;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PaletteResize;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Faster {@code copyFrom}: unpacks the source storage once and resolves each
 * distinct source id to a target id only once, instead of once per entry.
 *
 * <p>Only used for sources of at most 8 bits per entry and at most 4096
 * entries; anything larger goes the vanilla way.
 */
@Mixin(PalettedContainer.Data.class)
public abstract class PaletteCopyMixin<T> {

    @Shadow @Final private BitStorage storage;

    @Shadow @Final private Palette<T> palette;

    @Unique private static final HookTargets.Hook GA2$HOOK
            = HookTargets.hook("state.paletteCopy");

    // per-thread scratch: unpacked ids (one section) and the old-to-new id map (up to 8 bits)
    @Unique private static final ThreadLocal<int[][]> GA2$SCRATCH
            = ThreadLocal.withInitial(() -> new int[][] { new int[4096], new int[256] });

    @Inject(method = "copyFrom", at = @At("HEAD"), cancellable = true)
    private void ga2$copyFrom(Palette<T> from, BitStorage fromStorage, CallbackInfo ci) {
        int bits = fromStorage.getBits();
        int size = fromStorage.getSize();

        // These limits keep the unpack within 4096 ids and the remap within 256 slots. Anything
        // outside them returns and lets vanilla run.
        if (!PaletteCopy.ENABLED || bits > 8 || size > 4096 || !GA2$HOOK.allowed()) return;

        // Scratch arrays are per thread, so concurrent copies do not share buffers. Each call
        // refills the parts it uses.
        int[][] scratch = GA2$SCRATCH.get();
        int[] ids = scratch[0];
        int[] remap = scratch[1];

        fromStorage.unpack(ids);

        // Only 2^bits entries are reset. At 4 bits, slots 0..15 become -1 and the rest are
        // ignored.
        Arrays.fill(remap, 0, 1 << bits, -1);

        BitStorage to = this.storage;
        Palette<T> toPalette = this.palette;

        // runs of the same id are common, so remember the last mapping too
        int lastOld = -1;
        int lastNew = -1;

        for (int i = 0; i < size; i++) {
            int old = ids[i];

            if (old != lastOld) {
                int id = remap[old];

                if (id < 0) {
                    // Assumes the target has room for every source value. If it does not, the
                    // no-resize handler decides what happens.
                    id = toPalette.idFor(from.valueFor(old), PaletteResize.noResizeExpected());
                    remap[old] = id;
                }

                lastOld = old;
                lastNew = id;
            }

            to.set(i, lastNew);
        }

        // Cancelling only after every entry is written means vanilla copyFrom does not run again
        // over the same data.
        ci.cancel();
    }

}
