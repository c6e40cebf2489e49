/*
 * Gives the linear palette an id lookup with a one-entry cache. A state that is the same object as
 * the last one looked up gets its remembered id. Otherwise the filled part of the array is scanned
 * by identity, and a missing state is appended while there is room. Found and appended ids update
 * the remembered pair, and reading the palette clears it.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.state.StateFast;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LinearPalette;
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
 * lookups of the same state skip the linear scan.
 */
@Mixin(value = LinearPalette.class, priority = 5000)
public abstract class LinearPaletteMixin<T> {

    @Shadow @Final private T[] values;

    @Shadow @Final private int bits;

    @Shadow private int size;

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

        for(int i = 0; i < size; ++i) {
            if (values[i] == state) {
                ga2$last = state;
                ga2$lastId = i;

                return i;
            }
        }

        int next = size;

        // While there is room, the state takes slot size; with size 3 and length 4 it gets id 3
        // and size becomes 4. Once size equals values.length, the handler is asked for bits + 1
        // and its id is returned without being remembered, since it belongs to the new palette.
        if (next < values.length) {
            values[next] = state;
            size += 1;

            ga2$last = state;
            ga2$lastId = next;

            return next;
        } else {
            return resizeHandler.onResize(bits + 1, state);
        }
    }

    // reading replaces the table, so the remembered pairing is no longer valid
    @Inject(method = "read", at = @At("HEAD"))
    private void ga2$forget(FriendlyByteBuf buf, IdMap<T> globalMap, CallbackInfo ci) {
        ga2$last = null;
    }

}
