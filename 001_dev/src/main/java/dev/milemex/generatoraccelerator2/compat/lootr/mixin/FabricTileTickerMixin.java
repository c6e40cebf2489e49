/*
 * Points Fabric Lootr's TileTicker at GA2's shared LootrEntries.ENTRIES set by rewriting each
 * static read of its tileEntries field, so entries that are added and entries that are ticked live
 * in one set. A second hook calls hideUnloaded on that set ahead of serverTick's first read.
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

// Swaps Fabric Lootr's tile set for GA2's, and hides tiles in unloaded chunks
// before each server tick walks it.
@Mixin(targets = "net.zestyblaze.lootr.block.entities.TileTicker", remap = false)
public abstract class FabricTileTickerMixin {

    /**
     * Matches every GETSTATIC of tileEntries in both methods, and the original value is dropped.
     */
    @ModifyExpressionValue(method = {"addEntry", "serverTick"},
            at = @At(value = "FIELD", target = "Lnet/zestyblaze/lootr/block/entities/TileTicker;tileEntries:Ljava/util/Set;",
                    opcode = Opcodes.GETSTATIC))
    private static Set<Object> ga2$entries(Set<Object> original) {
        return LootrEntries.ENTRIES;
    }

    /**
     * Ordinal 0 places the call just before the first field read, so it runs before serverTick
     * gets to the set.
     */
    @Inject(method = "serverTick", at = @At(value = "FIELD",
            target = "Lnet/zestyblaze/lootr/block/entities/TileTicker;tileEntries:Ljava/util/Set;",
            opcode = Opcodes.GETSTATIC, ordinal = 0))
    private static void ga2$hideUnloaded(CallbackInfo ci) {
        LootrEntries.ENTRIES.hideUnloaded();
    }
}
