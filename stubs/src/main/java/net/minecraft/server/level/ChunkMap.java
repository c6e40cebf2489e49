// Stand-in for Minecraft's ChunkMap: only the members this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunk holders of a level by packed position, with what generating its chunks needs. */
public class ChunkMap {
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState chunkGeneratorState;
    private final DistanceManager distanceManager;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level, ChunkGenerator generator, RandomState randomState,
            ChunkGeneratorStructureState chunkGeneratorState, TicketStorage ticketStorage) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunkGeneratorState = chunkGeneratorState;
        this.distanceManager = new DistanceManager(ticketStorage);
    }

    public ChunkGenerator generator() { return generator; }

    public RandomState randomState() { return randomState; }

    public ChunkGeneratorStructureState generatorState() { return chunkGeneratorState; }

    public DistanceManager getDistanceManager() { return distanceManager; }

    @Nullable
    protected ChunkHolder getUpdatingChunkIfPresent(long pos) { return updatingChunkMap.get(pos); }

    @Nullable
    protected ChunkHolder getVisibleChunkIfPresent(long pos) { return updatingChunkMap.get(pos); }

    /** The ChunkMap's own distance manager. */
    public class DistanceManager extends net.minecraft.server.level.DistanceManager {
        protected DistanceManager(TicketStorage ticketStorage) { super(ticketStorage); }
    }
}
