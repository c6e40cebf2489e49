// Stand-in for Minecraft's ServerChunkCache: only the members this project calls.
package net.minecraft.server.level;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunks: its chunk map, generator, light engine and tickets. */
public class ServerChunkCache implements LightChunkGetter {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final TicketStorage ticketStorage;
    private final ThreadedLevelLightEngine lightEngine;
    /** The thread that made the cache: the level's main thread. */
    final Thread mainThread;
    final MainThreadExecutor mainThreadProcessor;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.mainThread = Thread.currentThread();
        this.mainThreadProcessor = new MainThreadExecutor(level);
        this.ticketStorage = new TicketStorage();
        this.chunkMap = new ChunkMap(level, this, generator, randomState, generatorState, ticketStorage);
        this.lightEngine = chunkMap.getLightEngine();
    }

    @Override
    public ServerLevel getLevel() { return level; }

    public ChunkGenerator getGenerator() { return chunkMap.generator(); }

    public RandomState randomState() { return chunkMap.randomState(); }

    public ChunkGeneratorStructureState getGeneratorState() { return chunkMap.generatorState(); }

    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    /** One server tick: settles the distance manager's updates, then ticks the chunk map. */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        // Here tickChunks is ignored; Minecraft ticks chunks only when it is set.
        chunkMap.getDistanceManager().runAllUpdates(chunkMap);
        chunkMap.tick(hasTimeLeft);
    }

    /** Runs tasks handed to the level's main thread, one per poll. */
    final class MainThreadExecutor implements Executor {
        private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

        MainThreadExecutor(Level level) {}

        @Override
        public void execute(Runnable task) { pendingRunnables.add(task); }

        protected void doRunTask(Runnable task) { task.run(); }

        /** Runs the next pending task; whether there was one. */
        public boolean pollTask() {
            // Only runs queued tasks here; Minecraft's poll first runs distance manager updates
            // and light scheduling.
            Runnable task = pendingRunnables.poll();
            if (task == null) return false;
            doRunTask(task);
            return true;
        }
    }

    /** The chunk at the position if it has reached the status; null when it is not loaded that far. */
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresent(status);
        // Throws here instead of loading; Minecraft, with create set, blocks until the chunk is
        // loaded or generated.
        if (chunk == null && create) throw new IllegalStateException("Chunk not there when requested: " + new ChunkPos(x, z));
        return chunk;
    }

    /** The full chunk at the position, if loaded. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk ? chunk : null;
    }

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    @Nullable
    @Override
    public LightChunk getChunkForLighting(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        return holder == null ? null : holder.getChunkIfPresent(ChunkStatus.INITIALIZE_LIGHT);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) { ticketStorage.addTicketWithRadius(type, pos, radius); }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) { ticketStorage.removeTicketWithRadius(type, pos, radius); }
}
