// Stand-in for Minecraft's IOWorker: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.util.thread.PriorityConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;

/** Reads and writes a region storage's chunks off the main thread, keeping writes not yet done. */
public class IOWorker {
    private final SequencedMap<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    private final RegionFileStorage storage;
    private final PriorityConsecutiveExecutor consecutiveExecutor = new PriorityConsecutiveExecutor(ForkJoinPool.commonPool());

    public IOWorker(RegionFileStorage storage) { this.storage = storage; }

    /** A write waiting to be done: the data (null deletes) and the future completed when written. */
    public static class PendingStore {
        @Nullable public CompoundTag data;
        public final CompletableFuture<Void> result = new CompletableFuture<>();

        public PendingStore(@Nullable CompoundTag data) { this.data = data; }
    }

    /** The task's value, computed on the worker after the tasks submitted before it. */
    private <T> CompletableFuture<T> submitTask(Supplier<T> task) {
        return consecutiveExecutor.scheduleWithResult(future -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
    }

    /** The chunk's tag: the pending write's (a copy) if there is one, else the stored one. */
    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.get(pos);
            if (pending != null) return Optional.ofNullable(pending.data == null ? null : pending.data.copy());
            try {
                return Optional.ofNullable(storage.read(pos));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Passes the chunk's tag (the pending write's, if there is one) to the visitor. */
    public CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.get(pos);
            try {
                if (pending == null) storage.scanChunk(pos, visitor);
                else if (pending.data != null) pending.data.acceptAsRoot(visitor);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return null;
        });
    }

    /** Keeps the chunk's tag (null deletes) as its pending write; the future completes once it is written. */
    public CompletableFuture<Void> store(ChunkPos pos, Supplier<CompoundTag> data) {
        // Nothing here ever writes a pending store to the storage, so this future never completes;
        // Minecraft's IOWorker writes the data to the region file and then completes it.
        return submitTask(() -> {
            PendingStore pending = pendingWrites.computeIfAbsent(pos, p -> new PendingStore(null));
            pending.data = data.get();
            return pending.result;
        }).thenCompose(result -> result);
    }

    /** The chunks of the region saved before 1.20 (data version 3441) or holding blending data: bit z * 32 + x. */
    private CompletableFuture<BitSet> createOldDataForRegion(int regionX, int regionZ) {
        BitSet bits = new BitSet();
        ChunkPos.rangeClosed(ChunkPos.minFromRegion(regionX, regionZ), ChunkPos.maxFromRegion(regionX, regionZ)).forEach(pos -> {
            CollectFields fields = new CollectFields(new FieldSelector(IntTag.TYPE, "DataVersion"), new FieldSelector(CompoundTag.TYPE, "blending_data"));
            try {
                scanChunk(pos, fields).join();
            } catch (Exception e) {
                return;
            }
            if (fields.getResult() instanceof CompoundTag tag && isOldChunk(tag)) bits.set(pos.getRegionLocalZ() * 32 + pos.getRegionLocalX());
        });
        return CompletableFuture.completedFuture(bits);
    }

    private boolean isOldChunk(CompoundTag tag) {
        return tag.getIntOr("DataVersion", 0) < 3441 || tag.getCompound("blending_data").isPresent();
    }
}
