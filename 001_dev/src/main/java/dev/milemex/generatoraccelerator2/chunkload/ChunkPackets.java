package dev.milemex.generatoraccelerator2.chunkload;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import io.netty.buffer.Unpooled;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;

/**
 * Encodes the block and biome data of the chunks sent to a player on threads
 * of its own. {@link #take} hands the prepared bytes over to the packet when
 * the chunk still has the version it was encoded at; a chunk that changed in
 * between is encoded again as usual.
 */
public final class ChunkPackets {

    private ChunkPackets() {}

    private static final Logger LOGGER = Ga2Log.get("ChunkLoad");

    private static final HookTargets.Hook HOOK =
            HookTargets.hook("chunkLoad.packetPrep");

    /**
     * The version is the sum of the section versions at encode time, and take compares against it.
     */
    private record Prepared(byte[] bytes, long version) {}

    /**
     * Per thread: take only sees the batch prepared on the same thread that calls it.
     */
    private static final ThreadLocal<Map<LevelChunk, Prepared>> BATCH = new ThreadLocal<>();

    private static volatile ExecutorService pool;
    private static volatile boolean failed;

    /** Whether preparation may run at all: config and hook health, live. */
    public static boolean enabled() {
        return !failed && ChunkLoadConfig.parallelChunkPackets() && HOOK.allowed();
    }

    /**
     * Prepares the data of the given chunks on encode threads, keyed for
     * {@link #take}. A single chunk is left to the packet's own encoding.
     */
    public static void prepare(List<LevelChunk> chunks) {
        // Any earlier batch is dropped first, so leftovers from a previous send are never handed
        // to this one.
        BATCH.set(null);
        int n = chunks.size();
        // A single chunk would gain nothing from the pool, so it is encoded by the packet itself.
        if (n < 2 || !enabled()) {
            return;
        }

        long start = System.nanoTime();
        Prepared[] out = new Prepared[n];
        // Every chunk is prepared before the server thread moves on
        boolean finished = forEachParallel(n, i -> {
            LevelChunk chunk = chunks.get(i);
            try {
                LevelChunkSection[] sections = chunk.getSections();
                long version = version(sections);
                // Each index writes only its own slot of out, and the chunk list is only read.
                out[i] = new Prepared(encode(sections), version);
            } catch (RuntimeException e) {
                // a chunk that cannot be prepared is sent by the packet's own
                // encoding; the first failure turns this mechanism off
                if (!failed) {
                    failed = true;
                    // slf4j logs a trailing throwable argument as the exception
                    LOGGER.error("chunk packet encode failed at {} -> parallel chunk packets off",
                            chunk.getPos(), e);
                }
            }
        });
        // forEachParallel returns only after every index has run, so out is complete here.
        if (!finished) {
            return;
        }
        // An identity map is used, so the lookup in take matches the exact chunk object and not an
        // equal one.
        Map<LevelChunk, Prepared> batch = new IdentityHashMap<>(n * 2);
        for (int i = 0; i < n; i++) {
            if (out[i] != null) {
                batch.put(chunks.get(i), out[i]);
            }
        }
        ChunkLoadStats.PREPARED.add(batch.size());
        ChunkLoadStats.PREPARE.record(System.nanoTime() - start);
        BATCH.set(batch);
    }

    /**
     * The bytes prepared for the chunk on this thread; or null, and the packet
     * is encoded as usual. Null too when the chunk changed since it was
     * prepared.
     */
    public static byte[] take(LevelChunk chunk) {
        Map<LevelChunk, Prepared> batch = BATCH.get();
        if (batch == null) {
            return null;
        }
        // Removed so each prepared entry is used at most once.
        Prepared p = batch.remove(chunk);
        if (p == null) {
            return null;
        }
        // If the version differs, the chunk was edited after encoding and the prepared bytes no
        // longer match it.
        if (version(chunk.getSections()) != p.version()) {
            ChunkLoadStats.PREPARED_STALE.increment();
            return null;
        }
        ChunkLoadStats.PREPARED_USED.increment();
        return p.bytes();
    }

    /**
     * Lets callers drop the batch so prepared data does not outlive the send it was made for.
     */
    public static void clear() {
        BATCH.set(null);
    }

    /**
     * Runs the task for every index on the encode threads, the calling one
     * among them, and waits until every index has run. Returns {@code true}.
     */
    public static boolean forEachParallel(int n, IntConsumer task) {
        AtomicInteger next = new AtomicInteger();
        AtomicInteger left = new AtomicInteger(n);
        Runnable worker = () -> {
            int i;
            // Indices are handed out one at a time, so each runs on exactly one thread. A worker
            // that finds no index left exits at once.
            while ((i = next.getAndIncrement()) < n) {
                try {
                    task.accept(i);
                } finally {
                    // Decremented even when the task throws, so the waiting loop below always
                    // ends.
                    left.decrementAndGet();
                }
            }
        };
        // At most n-1 helpers are used, because the calling thread works too.
        int helpers = Math.min(ChunkLoadConfig.packetThreads(), n - 1);
        if (helpers > 0) {
            ExecutorService threads = pool();
            for (int h = 0; h < helpers; h++) {
                threads.execute(worker);
            }
        }
        worker.run();
        // Polls every 20 µs instead of blocking, since helper threads may still be running their
        // last index after this thread runs out of indices.
        while (left.get() > 0) {
            LockSupport.parkNanos(20_000);
        }
        return true;
    }

    /**
     * The sections' edit versions, summed: a change in any section changes the
     * sum.
     */
    public static long version(LevelChunkSection[] sections) {
        // Summing is enough only while versions never decrease: any increase in one section raises
        // the total.
        long v = 0;
        for (LevelChunkSection section : sections) {
            v += ((SectionVersion) section).ga2$version();
        }
        return v;
    }

    /**
     * The serialized data of the given sections, written into one unpooled
     * buffer of exactly their size.
     */
    public static byte[] encode(LevelChunkSection[] sections) {
        int size = 0;
        for (LevelChunkSection section : sections) {
            size += section.getSerializedSize();
        }
        byte[] bytes = new byte[size];
        // The wrapped buffer starts with its writer index at the end of the array, so it is set to
        // 0 before writing. The sections then fill exactly size bytes.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        buf.writerIndex(0);
        for (LevelChunkSection section : sections) {
            section.write(buf);
        }
        return bytes;
    }

    /**
     * Double-checked creation on a volatile field. The pool size is fixed by packetThreads at
     * first use.
     */
    private static ExecutorService pool() {
        ExecutorService p = pool;
        if (p == null) {
            synchronized (ChunkPackets.class) {
                p = pool;
                if (p == null) {
                    int threads = ChunkLoadConfig.packetThreads();
                    // Threads get at least priority 6, or the caller's priority if that is higher.
                    int priority = Math.max(Thread.currentThread().getPriority(), 6);
                    AtomicInteger ids = new AtomicInteger();
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads,
                            30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
                        Thread thread = new Thread(task, "GA2 Chunk Packets #" + ids.incrementAndGet());
                        thread.setDaemon(true);
                        thread.setPriority(priority);
                        return thread;
                    });
                    // Idle threads exit after 30 s, and the daemon flag keeps them from holding
                    // the JVM open.
                    executor.allowCoreThreadTimeOut(true);
                    p = executor;
                    pool = executor;
                }
            }
        }
        return p;
    }
}
