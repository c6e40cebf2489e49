// Stand-in for Minecraft's ChunkMap: only the members this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;

import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunk holders of a level by packed position, with what generating its chunks needs. */
public class ChunkMap {
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState chunkGeneratorState;
    private final DistanceManager distanceManager;
    private final ThreadedLevelLightEngine lightEngine;
    private final PoiManager poiManager = new PoiManager();
    private final Queue<Runnable> unloadQueue = new ConcurrentLinkedQueue<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    /** Holders whose chunks are leaving, until their saves are done. */
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    /** Chunks to save soon, a few each tick. */
    private final it.unimi.dsi.fastutil.longs.LongSet chunksToEagerlySave = new it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet();
    private final ChunkTaskDispatcher worldgenTaskDispatcher;
    private final ChunkTaskDispatcher lightTaskDispatcher;

    public ChunkMap(ServerLevel level, LightChunkGetter lightChunk, ChunkGenerator generator, RandomState randomState,
            ChunkGeneratorStructureState chunkGeneratorState, TicketStorage ticketStorage) {
        // No worker pool or main-thread loop is modeled: mailbox, dispatcher and ticket tasks run on the calling thread.
        Executor workerExecutor = Runnable::run;
        Executor mainThreadExecutor = Runnable::run;
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunkGeneratorState = chunkGeneratorState;
        ConsecutiveExecutor worldgenMailbox = new ConsecutiveExecutor(workerExecutor, "worldgen");
        ConsecutiveExecutor lightMailbox = new ConsecutiveExecutor(workerExecutor, "light");
        this.worldgenTaskDispatcher = new ChunkTaskDispatcher(worldgenMailbox, workerExecutor);
        this.lightTaskDispatcher = new ChunkTaskDispatcher(lightMailbox, workerExecutor);
        this.distanceManager = new DistanceManager(ticketStorage, workerExecutor, mainThreadExecutor);
        this.lightEngine = new ThreadedLevelLightEngine(lightChunk, true, true);
    }

    protected ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    /** Runs the unload tasks queued so far. */
    protected void tick(BooleanSupplier hasMoreTime) { processUnloads(hasMoreTime); }

    /**
     * Stops as soon as time runs out here; Minecraft keeps draining while the queue is very long.
     */
    private void processUnloads(BooleanSupplier hasMoreTime) {
        Runnable task;
        while (hasMoreTime.getAsBoolean() && (task = unloadQueue.poll()) != null) task.run();
    }

    /** Drops the holder once its saves are done, through the unload queue. */
    private void scheduleUnload(long pos, ChunkHolder holder) {
        // Only drops the holder here; Minecraft also saves the chunk and removes it from the
        // level.
        holder.getSaveSyncFuture().thenRunAsync(() -> pendingUnloads.remove(pos, holder), unloadQueue::add);
    }

    /** Saves marked chunks while there is time; a chunk stays marked until a save of it could run. */
    private void saveChunksEagerly(BooleanSupplier hasMoreTime) {
        long now = System.currentTimeMillis();
        for (it.unimi.dsi.fastutil.longs.LongIterator it = chunksToEagerlySave.iterator(); it.hasNext() && hasMoreTime.getAsBoolean(); ) {
            ChunkHolder holder = updatingChunkMap.get(it.nextLong());
            if (holder == null || saveChunkIfNeeded(holder, now)) it.remove();
        }
    }

    /** No chunk storage is modeled: a save is due when the holder has a chunk and no save of it is running. */
    private boolean saveChunkIfNeeded(ChunkHolder holder, long now) {
        // Here now is ignored; Minecraft also waits out a cooldown between saves of the same
        // chunk.
        return holder.isReadyForSaving() && holder.getLatestChunk() != null;
    }

    /** Whether unload tasks are waiting. */
    boolean hasWork() { return !unloadQueue.isEmpty(); }

    /** No chunk storage is modeled: nothing is stored, so each read finds no tag. */
    private CompletableFuture<Optional<CompoundTag>> readChunk(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The chunk read from storage, or a new proto chunk when none is stored. */
    private CompletableFuture<ChunkAccess> scheduleChunkLoad(ChunkPos pos) {
        // The read tag is ignored here, so even a stored chunk comes back as a new proto chunk;
        // Minecraft deserializes it.
        return readChunk(pos).thenApply(tag -> new ProtoChunk(pos, UpgradeData.EMPTY, level,
                level.registryAccess().lookupOrThrow(Registries.BIOME), null));
    }

    /** A chunk became full or stopped being full; the stand-in keeps no listeners of chunk status, so nothing more follows. */
    void onFullChunkStatusChange(ChunkPos pos, FullChunkStatus status) {
    }

    public ChunkGenerator generator() { return generator; }

    public RandomState randomState() { return randomState; }

    public ChunkGeneratorStructureState generatorState() { return chunkGeneratorState; }

    public DistanceManager getDistanceManager() { return distanceManager; }

    @Nullable
    protected ChunkHolder getUpdatingChunkIfPresent(long pos) { return updatingChunkMap.get(pos); }

    @Nullable
    protected ChunkHolder getVisibleChunkIfPresent(long pos) { return updatingChunkMap.get(pos); }

    /** The full chunk at the position, if it is loaded that far. */
    @Nullable
    public net.minecraft.world.level.chunk.LevelChunk getChunkToSend(long pos) {
        ChunkHolder holder = getVisibleChunkIfPresent(pos);
        return holder != null && holder.getChunkIfPresent(net.minecraft.world.level.chunk.status.ChunkStatus.FULL)
                instanceof net.minecraft.world.level.chunk.LevelChunk chunk ? chunk : null;
    }

    /** The ChunkMap's own distance manager. */
    public class DistanceManager extends net.minecraft.server.level.DistanceManager {
        /**
         * Adds no overrides here; Minecraft's version ties level changes to this map's holders.
         */
        protected DistanceManager(TicketStorage ticketStorage, Executor executor, Executor mainThreadExecutor) {
            super(ticketStorage, executor, mainThreadExecutor);
        }
    }
}
