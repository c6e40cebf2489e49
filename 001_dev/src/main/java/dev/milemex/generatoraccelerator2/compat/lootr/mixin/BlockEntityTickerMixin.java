/*
 * Both injections work on Lootr's ticker through its static blockEntityEntries field, so adding an
 * entry and the server tick share one replacement set, and the tick hides unloaded entries before
 * first reading it.
 */
package dev.milemex.generatoraccelerator2.compat.lootr.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.milemex.generatoraccelerator2.compat.lootr.LootrEntries;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps Lootr's entry set for the {@link dev.milemex.generatoraccelerator2.compat.lootr.LootrEntries LootrEntries}
 * set, and hides the entries of unloaded chunks before the server tick iterates them.
 */
@Mixin(targets = "noobanidus/mods/lootr/common/block/entity/BlockEntityTicker", remap = false)
public abstract class BlockEntityTickerMixin {
    /**
     * The original field value is ignored, so every read of blockEntityEntries in addEntry and
     * onServerTick yields the shared replacement set.
     */
    @ModifyExpressionValue(method = {"addEntry", "onServerTick"}, at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC, target = "Lnoobanidus/mods/lootr/common/block/entity/BlockEntityTicker;blockEntityEntries:Ljava/util/Set;"))
    private static Set<Object> ga2$entries(Set<Object> entries) {
        return LootrEntries.ENTRIES;
    }

    /**
     * Ordinal 0 targets only the first field read in onServerTick, so hiding runs once per tick,
     * before that read returns the set.
     */
    @Inject(method = "onServerTick", at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC, target = "Lnoobanidus/mods/lootr/common/block/entity/BlockEntityTicker;blockEntityEntries:Ljava/util/Set;", ordinal = 0))
    private static void ga2$hideUnloaded(CallbackInfo ci) {
        LootrEntries.ENTRIES.hideUnloaded();
    }
}
