package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.PresentChunks;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// off the server thread, an already present chunk is returned directly; the
// server thread and chunks that are not present fall through to the normal
// lookup
@Mixin(class_3215.class)
abstract class ServerChunkCachePresentMixin {
    @Shadow
    @Final
    Thread field_17253;

    @Inject(method = "method_12121(IILnet/minecraft/class_2806;Z)Lnet/minecraft/class_2791;", at = @At("HEAD"), cancellable = true)
    private void ga2$presentOffThread(int x, int z, class_2806 status, boolean create,
            CallbackInfoReturnable<class_2791> cir) {
        // The server thread always takes the normal lookup, even when the chunk is already
        // present.
        if (Thread.currentThread() == field_17253) {
            return;
        }
        class_2791 chunk = PresentChunks.present((class_3215)(Object)this, x, z, status);
        // A null from PresentChunks leaves the callback uncancelled, so the original lookup runs
        // with the same x, z, status and create flag.
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }
}
