package dev.milemex.generatoraccelerator2.mixin.storage;

import com.mojang.logging.LogUtils;

import dev.milemex.generatoraccelerator2.storage.Ga2RegionStorage;
import dev.milemex.generatoraccelerator2.storage.ParallelRead;
import dev.milemex.generatoraccelerator2.storage.Precompress;
import dev.milemex.generatoraccelerator2.storage.RegionScan;

import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.util.thread.PriorityConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The per-region upgrade-data scan, the split chunk read in loadAsync and chunk precompression on store.
 *
 * <p>The region scan is batched into tasks of 64 chunks each, chained one after another on the I/O
 * worker, instead of one task per chunk.
 */
@Mixin(value = IOWorker.class, priority = 5000)
public abstract class IOWorkerMixin {
    @Unique private static final Logger GA2$LOGGER = LogUtils.getLogger();

    @Unique private static final Logger GA2$IO_LOGGER = LoggerFactory.getLogger(IOWorker.class);

    @Shadow @Final private SequencedMap<ChunkPos, IOWorker.PendingStore> pendingWrites;

    @Shadow @Final private RegionFileStorage storage;

    @Shadow private PriorityConsecutiveExecutor consecutiveExecutor;

    @Shadow private <T> CompletableFuture<T> submitTask(Supplier<T> task) {
        throw new AssertionError();
    }

    @Shadow private boolean isOldChunk(CompoundTag tag) {
        throw new AssertionError();
    }

    /**
     * Replace the vanilla per-region scan with one whose tasks each cover 64 chunks, chained serially
     * on the I/O worker and all marking the same BitSet.
     */
    @Inject(method = "createOldDataForRegion", at = @At("HEAD"), cancellable = true)
    private void ga2$scanRegionOnce(int regionX, int regionZ, CallbackInfoReturnable<CompletableFuture<BitSet>> cir) {
        // Without the switch or an executor, vanilla's scan runs unchanged.
        if (!RegionScan.enabled() || consecutiveExecutor == null) {
            return;
        }
        // A region is 32 by 32 chunks, so 1024 positions, giving 16 batches of 64.
        List<ChunkPos> chunks = ChunkPos.rangeClosed(
                        ChunkPos.minFromRegion(regionX, regionZ), ChunkPos.maxFromRegion(regionX, regionZ))
                .toList();
        BitSet bitset = new BitSet();
        // Starts from a completed future so the first batch chains like the rest. Each batch is
        // submitted only after the previous one finishes, so the shared BitSet is never written by
        // two tasks at once.
        CompletableFuture<BitSet> result = CompletableFuture.completedFuture(bitset);
        for (int from = 0; from < chunks.size(); from += RegionScan.BATCH) {
            // Math.min bounds the last batch when the count is not a multiple of 64.
            List<ChunkPos> batch = chunks.subList(from, Math.min(chunks.size(), from + RegionScan.BATCH));
            result = result.thenCompose(bits -> submitTask(() -> {
                for (ChunkPos pos : batch) {
                    ga2$scanOne(pos, bits);
                }
                return bits;
            }));
        }
        // Counted once per region, however many batches it takes.
        RegionScan.SCANS.increment();
        cir.setReturnValue(result);
    }

    /** Scans one chunk and marks it in the bitset if it needs upgrading. */
    @Unique
    private void ga2$scanOne(ChunkPos pos, BitSet bitset) {
        // Collects only these two fields, so the scan does not build the whole chunk tag.
        CollectFields fields = new CollectFields(
                new FieldSelector(IntTag.TYPE, "DataVersion"), new FieldSelector(CompoundTag.TYPE, "blending_data"));

        try {
            // A pending write is scanned instead of the disk copy. If its data is null, nothing is
            // collected and the chunk stays unmarked.
            IOWorker.PendingStore pending = this.pendingWrites.get(pos);
            if (pending != null) {
                if (pending.data != null) {
                    pending.data.acceptAsRoot(fields);
                }
            } else {
                this.storage.scanChunk(pos, fields);
            }
        } catch (Exception exception) {
            // A chunk that fails to scan is logged and left unmarked. The rest of the batch still
            // runs.
            GA2$LOGGER.warn("Failed to scan chunk {}", pos, exception);
            return;
        }

        if (fields.getResult() instanceof CompoundTag tag && this.isOldChunk(tag)) {
            // Bit index is z * 32 + x within the region, from 0 to 1023. For example, local x 5
            // and z 2 give bit 69.
            bitset.set(pos.getRegionLocalZ() * 32 + pos.getRegionLocalX());
        }
    }

    /**
     * Split chunk load: the I/O worker task only does the pending-write lookup and the raw read
     * (RegionFileStorage.ga2$readRaw); the NBT parse of the read bytes is handed to
     * ParallelRead.parseLater, unless the read already returned a parsed result.
     */
    @Inject(method = "loadAsync", at = @At("HEAD"), cancellable = true)
    private void ga2$parallelRead(ChunkPos pos, CallbackInfoReturnable<CompletableFuture<Optional<CompoundTag>>> cir) {
        // Any unmet condition leaves the vanilla loadAsync in place.
        if (consecutiveExecutor == null
                || !ParallelRead.appliesTo(storage.info().type())
                || !ParallelRead.enabled()) {
            return;
        }
        // The task yields an Optional, a ParallelRead.Unparsed or a ParallelRead.Failed. The
        // typing is Object so all three can pass through.
        CompletableFuture<Object> read = submitTask(() -> {
            IOWorker.PendingStore pending = this.pendingWrites.get(pos);
            if (pending != null) {
                CompoundTag data = pending.data;
                // Hand back a copy so the pending data is not shared with the caller
                return Optional.ofNullable(data == null ? null : data.copy());
            }
            try {
                // This may already return a parsed Optional when the payload came from an external
                // stream.
                return ((Ga2RegionStorage) storage).ga2$readRaw(pos);
            } catch (Exception e) {
                GA2$IO_LOGGER.warn("Failed to read chunk {}", pos, e);
                return new ParallelRead.Failed(e);
            }
        });
        // A separate future, because a parse handed to parseLater completes it off this task.
        CompletableFuture<Optional<CompoundTag>> out = new CompletableFuture<>();
        read.whenComplete((result, failure) -> {
            if (failure != null) {
                out.completeExceptionally(failure);
            } else if (result instanceof ParallelRead.Failed failed) {
                out.completeExceptionally(failed.exception());
            } else if (result instanceof ParallelRead.Unparsed raw) {
                ParallelRead.parseLater(raw, pos, out);
            } else {
                out.complete((Optional<CompoundTag>) result);
            }
        });
        cir.setReturnValue(out);
    }

    /**
     * Wraps the chunk tag supplier so that, when the store task produces its tag, the tag is also
     * submitted for compression (RegionFileStorage.ga2$precompress).
     */
    @ModifyVariable(
            method = "store(Lnet/minecraft/world/level/ChunkPos;Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            argsOnly = true)
    private Supplier<CompoundTag> ga2$precompress(Supplier<CompoundTag> supplier, ChunkPos pos) {
        // Only "chunk" storages are wrapped. Others get the supplier back as is.
        if (consecutiveExecutor == null || !Precompress.enabled() || !"chunk".equals(storage.info().type())) {
            return supplier;
        }
        Precompress precompress = ((Ga2RegionStorage) storage).ga2$precompress();
        // The wrapper runs whenever the store task calls it, and it hands the tag on unchanged
        // after submitting it.
        return () -> {
            CompoundTag tag = supplier.get();
            // Re-check the switch when the task runs
            if (tag != null && Precompress.enabled()) {
                precompress.submit(pos, tag);
            }
            return tag;
        };
    }
}
