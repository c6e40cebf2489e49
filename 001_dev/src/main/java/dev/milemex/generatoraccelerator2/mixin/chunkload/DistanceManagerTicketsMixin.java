package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadConfig;
import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2818;
import net.minecraft.class_3193;
import net.minecraft.class_3204;
import net.minecraft.class_9259;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Player chunk tickets: replace the ticket window with the configured size and time the
 * wait until the ticketed chunk is ready. */
@Mixin(class_3204.class)
public abstract class DistanceManagerTicketsMixin {

    /**
     * Argument index 2 is the int limit passed to the throttler constructor; it is replaced by the
     * configured player ticket window.
     */
    @ModifyArg(method = "<init>", index = 2,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3900;<init>(Ljava/util/List;Ljava/util/concurrent/Executor;I)V"))
    private int ga2$ticketWindow(int maxTasks) {
        return ChunkLoadConfig.playerTicketWindow();
    }

    @WrapOperation(method = "method_15892",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3193;method_14003()Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<class_9259<class_2818>> ga2$timeTicket(class_3193 holder,
                                                                    Operation<CompletableFuture<class_9259<class_2818>>> original) {
        // Timing starts after the future is obtained. A chunk that is already ready records about
        // zero, because thenRun then runs at once on this thread.
        CompletableFuture<class_9259<class_2818>> ready = original.call(holder);
        long start = System.nanoTime();
        // thenRun also skips the record if the future completes exceptionally, so failed tickets
        // are never timed.
        ready.thenRun(() -> ChunkLoadStats.TICKET_READY
                .record(System.nanoTime() - start));
        return ready;
    }
}
