package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.io.DataInputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the NBT parse of a region read off the I/O worker: the already-read
 * stream is handed to Minecraft's background executor, which parses it and
 * completes the read future. If the executor rejects the task, the parse runs
 * inline; a parse error is logged and fails the future.
 */
public final class ParallelRead {
    private ParallelRead() {
    }

    /** Property flag {@code generatoraccelerator2.parallelRead}; enabled unless set to "false". */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.parallelRead"));

    private static final Logger IO_LOGGER = LoggerFactory.getLogger(IOWorker.class);

    public static boolean enabled() {
        // HOOK is declared further down; static initialisation order means it is set before any
        // call from outside runs.
        return ENABLED && StorageConfig.parallelRead() && HOOK.allowed();
    }

    /** True for the chunk and entity storages. */
    public static boolean appliesTo(String storageType) {
        return "chunk".equals(storageType) || "entities".equals(storageType);
    }

    private static final HookTargets.Hook HOOK = HookTargets.hook("storage.parallelRead");

    /** Counters for this lane. */
    public static final LongAdder PARSED = new LongAdder();
    public static final LongAdder ON_IO_THREAD = new LongAdder();

    /** Per-thread flag held in a one-element array. */
    public static final ThreadLocal<boolean[]> EXTERNAL = ThreadLocal.withInitial(() -> new boolean[1]);

    /** A read but not yet NBT-parsed stream. */
    public record Unparsed(DataInputStream stream) {
    }

    /** A read that failed with an exception. */
    public record Failed(Exception exception) {
    }

    /**
     * Parses the stream on the background executor and completes {@code out};
     * runs inline if the executor rejects the task.
     */
    public static void parseLater(Unparsed raw, ChunkPos pos, CompletableFuture<Optional<CompoundTag>> out) {
        Runnable task = () -> parse(raw, pos, out);
        try {
            // The future is completed on the executor thread, so dependents may run there.
            Util.backgroundExecutor().execute(task);
        } catch (RejectedExecutionException ignored) {
            task.run();
        }
    }

    private static void parse(Unparsed raw, ChunkPos pos, CompletableFuture<Optional<CompoundTag>> out) {
        CompoundTag tag;
        try (DataInputStream stream = raw.stream()) {
            tag = NbtIo.read(stream);
        } catch (Exception exception) {
            IO_LOGGER.warn("Failed to read chunk {}", pos, exception);
            out.completeExceptionally(exception);
            return;
        } catch (Throwable throwable) {
            out.completeExceptionally(throwable);
            throw throwable;
        }
        PARSED.increment();
        // A null parse result completes with an empty Optional instead of failing.
        out.complete(Optional.ofNullable(tag));
    }
}
