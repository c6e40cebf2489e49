// Stand-in for Minecraft's LightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * One kind of light for a level: its section storage and the work queued for it. A batch checks the queued
 * blocks, then spreads the queued decreases and increases through the stored levels.
 */
public abstract class LightEngine<M extends DataLayerStorageMap<M>, S extends LayerLightSectionStorage<M>> {
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongOpenHashSet blockNodesToCheck = new LongOpenHashSet(512, 0.5F);
    private final LongArrayFIFOQueue decreaseQueue = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue increaseQueue = new LongArrayFIFOQueue();
    private final LongOpenHashSet sourcesToPropagate = new LongOpenHashSet();
    protected static final Direction[] PROPAGATION_DIRECTIONS = Direction.values();
    /** A decrease from level 1 in every direction: makes the neighbours spread their light back in. */
    protected static final long PULL_LIGHT_IN_ENTRY = QueueEntry.decreaseAllDirections(1);
    private final long[] lastChunkPos = {ChunkPos.INVALID_CHUNK_POS, ChunkPos.INVALID_CHUNK_POS};
    private final LightChunk[] lastChunk = new LightChunk[2];

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    public void checkBlock(BlockPos pos) { blockNodesToCheck.add(pos.asLong()); }

    /**
     * Only records the chunk, and runLightUpdates later clears the set without lighting anything;
     * Minecraft's block and sky engines instead enqueue increases for the chunk's light sources
     * right away.
     */
    public void propagateLightSources(ChunkPos pos) { sourcesToPropagate.add(pos.pack()); }

    public boolean hasLightWork() {
        // Unlike Minecraft's, this counts chunks recorded by propagateLightSources, so it can
        // report work that the next runLightUpdates never does.
        return !blockNodesToCheck.isEmpty() || !sourcesToPropagate.isEmpty() || !decreaseQueue.isEmpty() || !increaseQueue.isEmpty();
    }

    /** One batch: the queued block checks, then the decreases, then the increases; the number of queue entries handled. */
    public int runLightUpdates() {
        for (it.unimi.dsi.fastutil.longs.LongIterator it = blockNodesToCheck.iterator(); it.hasNext();) checkNode(it.nextLong());
        blockNodesToCheck.clear();
        blockNodesToCheck.trim(512);
        sourcesToPropagate.clear();
        int processed = propagateDecreases();
        processed += propagateIncreases();
        clearChunkCache();
        storage.markNewInconsistencies(this);
        storage.swapSectionMap();
        return processed;
    }

    private int propagateIncreases() {
        int processed = 0;
        for (; !increaseQueue.isEmpty(); processed++) {
            long pos = increaseQueue.dequeueLong();
            long entry = increaseQueue.dequeueLong();
            int level = storage.getStoredLevel(pos);
            int fromLevel = QueueEntry.getFromLevel(entry);
            if (QueueEntry.isIncreaseFromEmission(entry) && level < fromLevel) {
                storage.setStoredLevel(pos, fromLevel);
                level = fromLevel;
            }
            if (level == fromLevel) propagateIncrease(pos, entry, level);
        }
        return processed;
    }

    private int propagateDecreases() {
        int processed = 0;
        for (; !decreaseQueue.isEmpty(); processed++) {
            long pos = decreaseQueue.dequeueLong();
            long entry = decreaseQueue.dequeueLong();
            propagateDecrease(pos, entry);
        }
        return processed;
    }

    /** Re-checks the light at a queued block. */
    protected abstract void checkNode(long pos);

    protected abstract void propagateIncrease(long fromPos, long entry, int fromLevel);

    protected abstract void propagateDecrease(long fromPos, long entry);

    protected void enqueueDecrease(long pos, long entry) {
        decreaseQueue.enqueue(pos);
        decreaseQueue.enqueue(entry);
    }

    protected void enqueueIncrease(long pos, long entry) {
        increaseQueue.enqueue(pos);
        increaseQueue.enqueue(entry);
    }

    /** The chunk for lighting, from a two-entry cache. */
    @Nullable
    protected LightChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        for (int i = 0; i < 2; i++) if (key == lastChunkPos[i]) return lastChunk[i];
        LightChunk chunk = chunkSource.getChunkForLighting(chunkX, chunkZ);
        lastChunkPos[1] = lastChunkPos[0];
        lastChunk[1] = lastChunk[0];
        lastChunkPos[0] = key;
        lastChunk[0] = chunk;
        return chunk;
    }

    protected void clearChunkCache() {
        java.util.Arrays.fill(lastChunkPos, ChunkPos.INVALID_CHUNK_POS);
        java.util.Arrays.fill(lastChunk, null);
    }

    /** The block there; bedrock where no chunk is available. */
    protected BlockState getState(BlockPos pos) {
        LightChunk chunk = getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? Blocks.BEDROCK.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Each step costs at least one level. */
    protected int getOpacity(BlockState state) { return Math.max(1, state.getLightDampening()); }

    protected static boolean isEmptyShape(BlockState state) { return !state.canOcclude() || !state.useShapeForLightOcclusion(); }

    /** Whether the faces the two blocks turn to each other close the way between them. */
    protected boolean shapeOccludes(BlockState from, BlockState to, Direction direction) {
        return net.minecraft.world.phys.shapes.Shapes.faceShapeOccludes(
                isEmptyShape(from) ? net.minecraft.world.phys.shapes.Shapes.empty() : from.getFaceOcclusionShape(direction),
                isEmptyShape(to) ? net.minecraft.world.phys.shapes.Shapes.empty() : to.getFaceOcclusionShape(direction.getOpposite()));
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

        public static long decreaseSkipOneDirection(int oldFromLevel, Direction direction) {
            return withoutDirection(DIRECTIONS_MASK, direction) & ~LEVEL_MASK | oldFromLevel & LEVEL_MASK;
        }

        public static long decreaseAllDirections(int oldFromLevel) { return DIRECTIONS_MASK | oldFromLevel & LEVEL_MASK; }

        public static long increaseLightFromEmission(int newFromLevel, boolean fromEmptyShape) {
            long entry = DIRECTIONS_MASK | FLAG_INCREASE_FROM_EMISSION | newFromLevel & LEVEL_MASK;
            return fromEmptyShape ? entry | FLAG_FROM_EMPTY_SHAPE : entry;
        }

        public static long increaseOnlyOneDirection(int newFromLevel, boolean fromEmptyShape, Direction direction) {
            long entry = 1L << direction.ordinal() + 4 | newFromLevel & LEVEL_MASK;
            return fromEmptyShape ? entry | FLAG_FROM_EMPTY_SHAPE : entry;
        }

        private static long withoutDirection(long entry, Direction direction) { return entry & ~(1L << direction.ordinal() + 4); }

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
