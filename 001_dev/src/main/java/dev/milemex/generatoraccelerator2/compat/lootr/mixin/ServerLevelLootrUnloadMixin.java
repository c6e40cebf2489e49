/*
 * Hooks ServerLevel so that, before vanilla code unloads a chunk, LootrEntries is told the level's
 * dimension and that chunk's position.
 */
package dev.milemex.generatoraccelerator2.compat.lootr.mixin;

import dev.milemex.generatoraccelerator2.compat.lootr.LootrEntries;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelLootrUnloadMixin {

    @Inject(method = "unload", at = @At("HEAD"))
    private void ga2$lootrUnload(LevelChunk chunk, CallbackInfo ci) {
        // The cast through Object lets the mixin treat itself as the ServerLevel it is merged into
        // at runtime.
        LootrEntries.unloaded(((ServerLevel) (Object) this).dimension(), chunk.getPos());
    }
}
