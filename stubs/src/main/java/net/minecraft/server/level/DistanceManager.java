// Stand-in for Minecraft's DistanceManager: only the members this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.concurrent.Executor;

import net.minecraft.util.thread.TaskScheduler;
import net.minecraft.world.level.TicketStorage;

/** Turns the tickets of a level into chunk levels; player tickets pass a throttled dispatcher. */
public abstract class DistanceManager {
    protected final TicketStorage ticketStorage;
    final ThrottlingChunkTaskDispatcher ticketDispatcher;
    final PlayerTicketTracker playerTicketManager = new PlayerTicketTracker();
    /** Positions whose player ticket was granted, released from the dispatcher once the chunk ticks entities. */
    final LongSet ticketsToRelease = new LongOpenHashSet();

    protected DistanceManager(TicketStorage ticketStorage, Executor executor, Executor mainThreadExecutor) {
        this.ticketStorage = ticketStorage;
        TaskScheduler<Runnable> ticketThrottlerMailbox = mainThreadExecutor::execute;
        this.ticketDispatcher = new ThrottlingChunkTaskDispatcher(ticketThrottlerMailbox, executor, 4);
    }

    /** Releases the dispatcher slot of each granted player ticket once its chunk ticks entities; whether any was pending. */
    public boolean runAllUpdates(ChunkMap chunkMap) {
        // Only releases tickets here; Minecraft first propagates ticket levels and updates the
        // chunk holders.
        boolean any = false;
        synchronized (ticketsToRelease) {
            for (LongIterator it = ticketsToRelease.iterator(); it.hasNext(); ) {
                long pos = it.nextLong();
                ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(pos);
                if (holder == null) continue;
                holder.getEntityTickingChunkFuture().thenRun(() -> ticketDispatcher.release(pos));
                any = true;
            }
            ticketsToRelease.clear();
        }
        return any;
    }

    /** Tracks which chunks are near players and asks the dispatcher for their tickets. */
    class PlayerTicketTracker {
        final LongSet inRange = new LongOpenHashSet();

        /** A chunk came into or left players' range: its ticket is granted or dropped through the dispatcher. */
        protected void onLevelChange(long chunkPos, int oldLevel, boolean wasInRange, boolean isInRange) {
            if (wasInRange == isInRange) return;
            // No ticket is added or removed here; Minecraft changes the player ticket in the
            // ticket storage.
            ticketDispatcher.submit(() -> {
                if (isInRange) {
                    inRange.add(chunkPos);
                    synchronized (ticketsToRelease) { ticketsToRelease.add(chunkPos); }
                } else {
                    inRange.remove(chunkPos);
                    ticketDispatcher.release(chunkPos);
                }
            }, chunkPos, () -> oldLevel);
        }
    }
}
