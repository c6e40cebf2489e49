package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.ChunkPackets;

import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3898;
import net.minecraft.class_8608;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-batch interception in the chunk sender: prepare the whole batch right after the chunks
 * are collected, time each chunk send, and clear the prepared packets when the batch ends.
 */
@Mixin(class_8608.class)
public abstract class PlayerChunkSenderMixin {

    /**
     * The batch is prepared just after collection and before any chunk in it is sent, so the
     * packet constructor can find its bytes.
     */
    @WrapOperation(method = "method_52386",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8608;method_52385(Lnet/minecraft/class_3898;Lnet/minecraft/class_1923;)Ljava/util/List;"))
    private List<class_2818> ga2$prepareBatch(class_8608 self, class_3898 map, class_1923 center,
                                              Operation<List<class_2818>> original) {
        List<class_2818> batch = original.call(self, map, center);
        ChunkPackets.prepare(batch);
        return batch;
    }

    @WrapOperation(method = "method_52386",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8608;method_52388(Lnet/minecraft/class_3244;Lnet/minecraft/class_3218;Lnet/minecraft/class_2818;)V"))
    private void ga2$timeSend(class_3244 connection, class_3218 level, class_2818 chunk,
                              Operation<Void> original) {
        long start = System.nanoTime();
        original.call(connection, level, chunk);
        ChunkLoadStats.SEND.record(System.nanoTime() - start);
    }

    /**
     * Prepared packets last only for this batch; clearing them stops a later batch from receiving
     * stale bytes.
     */
    @Inject(method = "method_52386", at = @At("RETURN"))
    private void ga2$endBatch(class_3222 player, CallbackInfo ci) {
        ChunkPackets.clear();
    }
}
