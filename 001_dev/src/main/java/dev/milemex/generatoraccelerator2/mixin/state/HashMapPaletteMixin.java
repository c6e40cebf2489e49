/*
 * Gives the hash-map palette an id lookup with a one-entry cache. A state that is the same object
 * as the last one looked up gets its remembered id. Any other state is looked up in the bi-map and
 * added if missing. The remembered pair is updated only after a lookup or add that fits, and is
 * cleared when the palette is read.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.StateFast;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.CrudeIncrementalIntIdentityHashBiMap;
import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.PaletteResize;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the id of the last state looked up, per palette, so repeated
 * lookups of the same state skip the map.
 */
@Mixin(value = HashMapPalette.class, priority = 5000)
public abstract class HashMapPaletteMixin<T> {

    @Shadow @Final private CrudeIncrementalIntIdentityHashBiMap<T> values;

    @Shadow @Final private int bits;

    @Unique private Object ga2$last;
    @Unique private int ga2$lastId;
    @Unique private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("state.palette");

    @Unique
    private int ga2$idFor(T state, PaletteResize<T> resizeHandler) {
        if (state == ga2$last
                && StateFast.ENABLED
                && GA2$HOOK.allowed()) {
            return ga2$lastId;
        }

        int i = values.getId(state);

        if (i == -1) {
            i = values.add(state);

            // An added id that reaches 1 << bits no longer fits; with bits = 4, id 16 calls
            // onResize(5, state). That result is returned without being remembered, since it is an
            // id in the resized palette.
            if (i >= 1 << bits) return resizeHandler.onResize(bits + 1, state);
        }

        ga2$last = state;
        ga2$lastId = i;

        return i;
    }

    // reading replaces the table, so the remembered pairing is no longer valid
    @Inject(method = "read", at = @At("HEAD"))
    private void ga2$forget(FriendlyByteBuf buf, IdMap<T> globalMap, CallbackInfo ci) {
        ga2$last = null;
    }

}
