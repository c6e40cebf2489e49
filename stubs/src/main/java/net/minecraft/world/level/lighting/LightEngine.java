// Stand-in for Minecraft's LightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * One kind of light for a level: its section storage and the work queued for it. The stand-in keeps
 * the queued work and the section bookkeeping; it computes no light levels.
 */
public abstract class LightEngine<M extends DataLayerStorageMap<M>, S extends LayerLightSectionStorage<M>> {
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongOpenHashSet blockNodesToCheck = new LongOpenHashSet(512, 0.5F);
    private final LongArrayFIFOQueue decreaseQueue = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue increaseQueue = new LongArrayFIFOQueue();
    private final LongOpenHashSet sourcesToPropagate = new LongOpenHashSet();

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    public void checkBlock(BlockPos pos) { blockNodesToCheck.add(pos.asLong()); }

    public void propagateLightSources(ChunkPos pos) { sourcesToPropagate.add(pos.pack()); }

    public boolean hasLightWork() {
        return !blockNodesToCheck.isEmpty() || !sourcesToPropagate.isEmpty() || !decreaseQueue.isEmpty() || !increaseQueue.isEmpty();
    }

    /** Drains the queued work and returns how much there was. */
    public int runLightUpdates() {
        int work = blockNodesToCheck.size() + sourcesToPropagate.size() + decreaseQueue.size() + increaseQueue.size();
        blockNodesToCheck.clear();
        sourcesToPropagate.clear();
        decreaseQueue.clear();
        increaseQueue.clear();
        return work;
    }

    public void queueSectionData(long sectionPos, @Nullable DataLayer data) { storage.queueSectionData(sectionPos, data); }

    public void retainData(ChunkPos pos, boolean retain) { storage.retainData(SectionPos.asLong(pos.x(), 0, pos.z()), retain); }

    public void setLightEnabled(ChunkPos pos, boolean enabled) { storage.setLightEnabled(SectionPos.asLong(pos.x(), 0, pos.z()), enabled); }

    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) { storage.updateSectionStatus(pos.asLong(), sectionEmpty); }

    /**
     * A queued light change packed into a long: bits 0-3 the level it comes from, bits 4-9 the
     * directions it still spreads to (one per Direction ordinal), bit 10 "from an empty shape",
     * bit 11 "an increase from emission".
     */
    public static class QueueEntry {
        private static final long LEVEL_MASK = 15L;
        private static final long DIRECTIONS_MASK = 1008L;
        private static final long FLAG_FROM_EMPTY_SHAPE = 1024L;
        private static final long FLAG_INCREASE_FROM_EMISSION = 2048L;

        public static long increaseSkipOneDirection(int newFromLevel, boolean fromEmptyShape, Direction direction) {
            long entry = DIRECTIONS_MASK & ~(1L << direction.ordinal() + 4);
            if (fromEmptyShape) entry |= FLAG_FROM_EMPTY_SHAPE;
            return entry & ~LEVEL_MASK | newFromLevel & LEVEL_MASK;
        }

        public static int getFromLevel(long entry) { return (int) (entry & LEVEL_MASK); }

        public static boolean isFromEmptyShape(long entry) { return (entry & FLAG_FROM_EMPTY_SHAPE) != 0L; }

        public static boolean isIncreaseFromEmission(long entry) { return (entry & FLAG_INCREASE_FROM_EMISSION) != 0L; }

        public static boolean shouldPropagateInDirection(long entry, Direction direction) {
            return (entry & 1L << direction.ordinal() + 4) != 0L;
        }
    }
}
