/*
 * Redirects the executors ChunkMap's constructor passes to its worldgen mailbox, task dispatcher
 * and distance manager onto one lazily created dedicated thread per ChunkMap, and gives the light
 * mailbox a second dedicated thread, when SchedulingConfig enables it. Each wrap only swaps the
 * executor argument and still calls the vanilla constructor, so with the option off every object
 * is built as vanilla builds it. The shared scheduler is created by whichever wrapped constructor
 * call asks for it first.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.scheduling.MailboxThreads;
import dev.milemex.generatoraccelerator2.scheduling.SchedulingConfig;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.util.thread.TaskScheduler;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// When dedicated mailbox threads are enabled, the worldgen mailbox, dispatcher and throttler
// share one per-dimension scheduler thread and the light mailbox gets its own thread.
@Mixin(ChunkMap.class)
public abstract class ChunkMapMailboxMixin {
    @Shadow @Final ServerLevel level;

    /**
     * The scheduler thread for this ChunkMap; null until first requested.
     */
    @Unique private Executor ga2$scheduler;

    @Unique
    private Executor ga2$scheduler() {
        // Created once and then reused, so the worldgen mailbox, dispatcher and distance manager
        // all run on the same thread; it reads level, so it must only be called after that field
        // is set.
        if (ga2$scheduler == null) {
            ga2$scheduler = MailboxThreads.dedicated("GA2 Chunk Scheduler (" + level.dimension().identifier() + ")");
        }
        return ga2$scheduler;
    }

    @WrapOperation(method = "<init>",
            at = @At(value = "NEW",
                    target = "(Ljava/util/concurrent/Executor;Ljava/lang/String;)Lnet/minecraft/util/thread/ConsecutiveExecutor;"))
    private ConsecutiveExecutor ga2$ownThreads(Executor executor, String name,
                                               Operation<ConsecutiveExecutor> original) {
        // Mailboxes named anything other than worldgen or light, and every mailbox when the option
        // is off, keep the executor vanilla passed.
        if (SchedulingConfig.dedicatedMailboxThreads()) {
            if ("worldgen".equals(name)) {
                return original.call(ga2$scheduler(), name);
            }
            if ("light".equals(name)) {
                // Unlike the scheduler, the light thread is not stored; each ChunkMap construction
                // makes a new one that only the light mailbox uses.
                return original.call(
                        MailboxThreads.dedicated("GA2 Light (" + level.dimension().identifier() + ")"), name);
            }
        }
        return original.call(executor, name);
    }

    @WrapOperation(method = "<init>",
            at = @At(value = "NEW",
                    target = "(Lnet/minecraft/util/thread/TaskScheduler;Ljava/util/concurrent/Executor;)Lnet/minecraft/server/level/ChunkTaskDispatcher;"))
    private ChunkTaskDispatcher ga2$dispatcherThread(TaskScheduler<Runnable> executor, Executor dispatcherExecutor,
                                                     Operation<ChunkTaskDispatcher> original) {
        // Only the dispatcher's executor is swapped; the task scheduler it dispatches to stays the
        // one vanilla passed.
        return original.call(executor,
                SchedulingConfig.dedicatedMailboxThreads() ? ga2$scheduler() : dispatcherExecutor);
    }

    @WrapOperation(method = "<init>",
            at = @At(value = "NEW",
                    target = "(Lnet/minecraft/server/level/ChunkMap;Lnet/minecraft/world/level/TicketStorage;Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;)Lnet/minecraft/server/level/ChunkMap$DistanceManager;"))
    private ChunkMap.DistanceManager ga2$throttlerThread(ChunkMap self, TicketStorage tickets,
                                                         Executor executor, Executor mainThread,
                                                         Operation<ChunkMap.DistanceManager> original) {
        // The executor argument is replaced while the main-thread executor is kept, so work meant
        // for the server thread still goes there.
        return original.call(self, tickets,
                SchedulingConfig.dedicatedMailboxThreads() ? ga2$scheduler() : executor, mainThread);
    }
}
