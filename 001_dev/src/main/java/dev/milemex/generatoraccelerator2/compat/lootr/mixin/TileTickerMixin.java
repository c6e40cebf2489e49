/*
 * Does the same for the noobanidus Lootr TileTicker: every static read of tileEntries in addEntry
 * and serverTick yields LootrEntries.ENTRIES instead, and hideUnloaded runs on that set before
 * serverTick first reads it.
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

// Swaps Lootr's tile set for GA2's, and hides tiles in unloaded chunks before each server tick.
@Mixin(targets = "noobanidus.mods.lootr.block.entities.TileTicker", remap = false)
public abstract class TileTickerMixin {

    /**
     * Both methods must see the same set, so new tiles land where the tick loop looks; replacing
     * only one would split them.
     */
    @ModifyExpressionValue(method = {"addEntry", "serverTick"},
            at = @At(value = "FIELD", target = "Lnoobanidus/mods/lootr/block/entities/TileTicker;tileEntries:Ljava/util/Set;",
                    opcode = Opcodes.GETSTATIC))
    private static Set<Object> ga2$entries(Set<Object> original) {
        return LootrEntries.ENTRIES;
    }

    @Inject(method = "serverTick", at = @At(value = "FIELD",
            target = "Lnoobanidus/mods/lootr/block/entities/TileTicker;tileEntries:Ljava/util/Set;",
            opcode = Opcodes.GETSTATIC, ordinal = 0))
    private static void ga2$hideUnloaded(CallbackInfo ci) {
        LootrEntries.ENTRIES.hideUnloaded();
    }
}
