// Stand-in for Minecraft's ServerChunkCache: only the members this project calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;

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

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.ticketStorage = new TicketStorage();
        this.lightEngine = new ThreadedLevelLightEngine(this, true, true);
        this.chunkMap = new ChunkMap(level, generator, randomState, generatorState, ticketStorage);
    }

    @Override
    public ServerLevel getLevel() { return level; }

    public ChunkGenerator getGenerator() { return chunkMap.generator(); }

    public RandomState randomState() { return chunkMap.randomState(); }

    public ChunkGeneratorStructureState getGeneratorState() { return chunkMap.generatorState(); }

    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    /** The chunk at the position if it has reached the status; null when it is not loaded that far. */
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresent(status);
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
