package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.memory.MemoryPressure;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.util.BitStorage;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.SerializableTickContainer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

import org.slf4j.Logger;

/**
 * Chunks&rsquo; sections are encoded on a background pool ahead of the save.
 *
 * <p>The prepared tags wait on each container; when the chunk actually saves, {@link #take} hands
 * them over instead of encoding, provided the container has not changed since. When the save runs
 * before the pre-encode has finished, the work is simply done then.</p>
 *
 * <p>Switch: {@code -Dgeneratoraccelerator2.savePrep=false}. The phases show up in {@link #stats()}.</p>
 */
public final class SavePrep {
    private SavePrep() {
    }

    private static final Logger LOGGER = Ga2Log.get("Storage");

    /**
     * The switch.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.savePrep"));

    /**
     * How many times an unload may be put off while waiting for its pre-encode.
     */
    public static final int MAX_DEFERRALS = 10;

    /**
     * Chunks handed to the pool whose encoding has not finished yet.
     */
    static final int MAX_IN_FLIGHT = 16384;
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    /**
     * Chunks queued for pre-encoding and not yet saved.
     *
     * <p>Beyond this, chunks are turned away and stay with the normal save. Set with
     * {@code -Dgeneratoraccelerator2.savePrep.maxQueued}.</p>
     */
    static final int MAX_QUEUED = Math.max(1, Integer.getInteger("generatoraccelerator2.savePrep.maxQueued", 512));

    /**
     * {@link #MAX_QUEUED} while memory pressure is high, at most 32.
     */
    static final int MAX_QUEUED_PRESSURE = Math.min(MAX_QUEUED, 32);

    private static final AtomicInteger QUEUED = new AtomicInteger();
    private static final int THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    private static final ThreadPoolExecutor POOL = pool();

    private static ThreadPoolExecutor pool() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(THREADS, THREADS, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "GA2 Save Prep #" + THREAD_IDS.incrementAndGet());
                    t.setDaemon(true);
                    t.setUncaughtExceptionHandler((th, e) -> LOGGER.error("uncaught exception on {}", th.getName(), e));
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Chunks whose sections were encoded early.
     */
    public static final LongAdder CHUNKS = new LongAdder();
    /**
     * Tags used at the save.
     */
    public static final LongAdder TAKEN = new LongAdder();
    /**
     * Containers that had changed since their chunk was pre-encoded (and were encoded again at save time).
     */
    public static final LongAdder CHANGED = new LongAdder();
    /**
     * Times an unload was put off to wait for the pre-encoding.
     */
    public static final LongAdder WAITED = new LongAdder();
    /**
     * Unloads that went on to be saved without the pre-encoding quite done.
     */
    public static final LongAdder LATE = new LongAdder();
    /**
     * Chunks whose pre-encode was not even started because the queue was full (left to the normal save).
     */
    public static final LongAdder BUSY = new LongAdder();

    /**
     * Verification - see {@link VerifyCounter}.
     */
    private static final VerifyCounter VERIFY = new VerifyCounter("savePrep");

    /**
     * Only the first failure is logged.
     */
    private static volatile boolean failureLogged;

    /**
     * Holds a container&rsquo;s copy and its encoded tag.
     */
    public interface Slot {
        @Nullable
        Prepared ga2$prepared();

        void ga2$setPrepared(@Nullable Prepared prepared);
    }

    /**
     * The data copy the tag was encoded from, kept to check at the save that the container is unchanged.
     */
    public record Prepared(PalettedContainer.Data<?> copy, Tag tag) {
    }

    /**
     * Holds a tick container&rsquo;s pre-encoded list.
     */
    public interface TickSlot {
        @Nullable
        PreparedTicks ga2$preparedTicks();

        void ga2$setPreparedTicks(@Nullable PreparedTicks prepared);

        /**
         * A snapshot of the container&rsquo;s ticks.
         */
        Object[] ga2$tickSnapshot();

        /**
         * Whether the container still holds the ticks of {@code snapshot}.
         */
        boolean ga2$sameTicks(Object[] snapshot);
    }

    /**
     * What the pre-encode saw, the game time it encoded at, and what it made of it.
     */
    public record PreparedTicks(Object[] ticks, long gameTime, ListTag tag) {
    }

    /**
     * Where a waiting unload is put off to.
     */
    public interface Owner {
        /**
         * Whether the unload may be put off a moment and tried again.
         */
        boolean ga2$mayDefer();

        /**
         * Runs the unload again later.
         */
        void ga2$defer(Runnable task);
    }

    /**
     * Whether tick lists are pre-encoded as well.
     */
    static final boolean TICKS = !"false".equals(System.getProperty("generatoraccelerator2.savePrep.ticks"));

    /**
     * When this hook is not allowed, tick lists are left to the normal save.
     */
    private static final HookTargets.Hook TICKS_HOOK = HookTargets.hook("storage.savePrepTicks");

    static boolean ticksAhead() {
        return TICKS && TICKS_HOOK.allowed();
    }

    public static final LongAdder TICKS_TAKEN = new LongAdder();
    /**
     * Tick lists that changed since the pre-encode.
     */
    public static final LongAdder TICKS_CHANGED = new LongAdder();

    private static final VerifyCounter VERIFY_TICKS = new VerifyCounter("savePrepTicks");

    static <T> void prepareTicks(SerializableTickContainer<T> container, Function<T, String> id, long gameTime) {
        if (container instanceof TickSlot slot) {
            Object[] ticks = slot.ga2$tickSnapshot();
            ListTag list = new ListTag();
            // Ticks that are not ScheduledTick are encoded without the game time and are assumed to
            // be SavedTick; any other type throws a cast exception here.
            for (Object tick : ticks) {
                list.add(tick instanceof ScheduledTick scheduled
                        ? SavedTick.saveTick(scheduled, id, gameTime)
                        : ((SavedTick) tick).save(id));
            }
            slot.ga2$setPreparedTicks(new PreparedTicks(ticks, gameTime, list));
        }
    }

    /**
     * The pre-encoded tick list, if the container still holds the same ticks.
     */
    @Nullable
    public static Tag takeTicks(SerializableTickContainer<?> container, long gameTime, Supplier<Tag> encode) {
        if (!(container instanceof TickSlot slot) || !ticksAhead()) {
            return null;
        }
        PreparedTicks prepared = slot.ga2$preparedTicks();
        if (prepared == null) {
            return null;
        }
        // The slot is cleared first, so a tick list that has been looked at is never offered to a
        // second save.
        slot.ga2$setPreparedTicks(null);
        boolean same;
        try {
            same = slot.ga2$sameTicks(prepared.ticks());
        } catch (RuntimeException e) {
            same = false;
        }
        if (!same) {
            TICKS_CHANGED.increment();
            return null;
        }
        ListTag list = prepared.tag();
        // Only the "t" field of scheduled ticks depends on game time. For example, a tick due at
        // 1005 that was encoded at 1000 stored t=5; at a save at 1002 it is rewritten as 3. List
        // entries line up with ticks by index.
        if (gameTime != prepared.gameTime()) {
            // Scheduled ticks store their delay relative to the game time, so rewrite it for the current one.
            Object[] ticks = prepared.ticks();
            for (int i = 0; i < ticks.length; i++) {
                Object o = ticks[i];
                if (o instanceof ScheduledTick<?> scheduled) {
                    ((CompoundTag) list.get(i)).putInt("t", (int) (scheduled.triggerTick() - gameTime));
                }
            }
        }
        TICKS_TAKEN.increment();
        if (VERIFY_TICKS.sample()) {
            Tag expected = encode.get();
            VERIFY_TICKS.result(list.equals(expected), "ticks", expected, list);
        }
        return list;
    }

    public static boolean enabled() {
        return ENABLED && StorageConfig.savePrep()
                && SectionCodec.enabled() && FastPack.enabled()
                && HookTargets.allowed("storage.savePrep");
    }

    /**
     * Encodes the chunk&rsquo;s containers on the pool.
     *
     * <p>Returns null when the chunk is not eligible or the pool is too busy.</p>
     */
    @Nullable
    public static CompletableFuture<Void> start(ServerLevel level, ChunkHolder holder) {
        ChunkAccess chunk = holder.getLatestChunk();
        if (chunk == null || !chunk.isUnsaved() || !holder.isReadyForSaving()) {
            return null;
        }
        // QUEUED is raised before the check so two threads racing here cannot both slip past the
        // limit; the losing thread takes its own count back out. The limit drops to at most 32
        // while memory pressure is high.
        if (QUEUED.incrementAndGet() > (MemoryPressure.high() ? MAX_QUEUED_PRESSURE : MAX_QUEUED)) {
            QUEUED.decrementAndGet();
            BUSY.increment();
            return null;
        }
        // Both counters must be taken back on this path, because QUEUED has already been raised
        // above.
        if (IN_FLIGHT.incrementAndGet() > MAX_IN_FLIGHT) {
            IN_FLIGHT.decrementAndGet();
            QUEUED.decrementAndGet();
            BUSY.increment();
            return null;
        }
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        long gameTime = level.getGameTime();
        CompletableFuture<Void> job = new CompletableFuture<>();
        // Dropped once the job completes, so a job still queued does not keep the chunk alive.
        AtomicReference<ChunkAccess> pending = new AtomicReference<>(chunk);
        job.whenComplete((v, t) -> pending.set(null));
        try {
            POOL.execute(() -> {
                try {
                    ChunkAccess c = pending.get();
                    if (c != null) {
                        prepare(c, biomes, gameTime, job);
                    }
                } catch (Throwable t) {
                    if (!failureLogged) {
                        failureLogged = true;
                        LOGGER.warn("section pre-encode failed -> encoded on save", t);
                    }
                } finally {
                    // This runs even when prepare throws or stops early, so IN_FLIGHT always falls
                    // back once the task has run. QUEUED stays up until the unload runs.
                    IN_FLIGHT.decrementAndGet();
                    // Lets any unload waiting on this go ahead.
                    job.complete(null);
                }
            });
        } catch (RuntimeException e) {
            // The job has not been handed to the pool, so nothing else will decrement these
            // counters and no Deferred will be built for it.
            IN_FLIGHT.decrementAndGet();
            QUEUED.decrementAndGet();
            return null;
        }
        return job;
    }

    static void prepare(ChunkAccess chunk, Registry<Biome> biomes, long gameTime, CompletableFuture<Void> job) {
        // Tick lists are skipped when the section pass stopped because the job had already
        // completed, meaning the unload has gone ahead without waiting.
        if (!prepare(chunk, biomes, job)) {
            return;
        }
        if (ticksAhead()) {
            ChunkAccess.TicksToSave ticks = chunk.getTicksForSerialization();
            prepareTicks(ticks.blocks(), SavePrep::blockId, gameTime);
            prepareTicks(ticks.fluids(), SavePrep::fluidId, gameTime);
        }
    }

    private static final Map<Object, String> TICK_IDS = new ConcurrentHashMap<>();

    private static String blockId(Block block) {
        String id = TICK_IDS.get(block);
        if (id == null) {
            id = BuiltInRegistries.BLOCK.getKey(block).toString();
            // putIfAbsent lets racing threads both compute the id and keep the first. Both results
            // are equal strings.
            TICK_IDS.putIfAbsent(block, id);
        }
        return id;
    }

    private static String fluidId(Fluid fluid) {
        String id = TICK_IDS.get(fluid);
        if (id == null) {
            id = BuiltInRegistries.FLUID.getKey(fluid).toString();
            TICK_IDS.putIfAbsent(fluid, id);
        }
        return id;
    }

    /**
     * Encodes the chunk&rsquo;s containers and replaces the previous results.
     */
    static void prepare(ChunkAccess chunk, Registry<Biome> biomes) {
        prepare(chunk, biomes, null);
    }

    /**
     * Encodes, stopping early once {@code job} is done; false if it stopped.
     */
    static boolean prepare(ChunkAccess chunk, Registry<Biome> biomes, @Nullable CompletableFuture<Void> job) {
        for (LevelChunkSection section : chunk.getSections()) {
            // The job is checked between sections, so an unload that gave up waiting stops the
            // rest of the work. Sections already staged are dropped later by discard.
            if (job != null && job.isDone()) {
                return false;
            }
            prepareContainer(section.getStates(), data -> SectionCodec.blockStates(
                    FastPack.packRaw(data, SectionCodec.BLOCK_STATES)));
            // Only biome data held in a PalettedContainer has a Slot, so biome data of any other kind is
            // left to the normal save.
            if (section.getBiomes() instanceof PalettedContainer<Holder<Biome>> biomeData) {
                prepareContainer(biomeData, data -> SectionCodec.biomes(
                        FastPack.packRaw(data, Strategy.createForBiomes(biomes.asHolderIdMap()))));
            }
        }
        CHUNKS.increment();
        return true;
    }

    /**
     * Drops a chunk&rsquo;s staged results.
     */
    static void discard(ChunkAccess chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            ((Slot) section.getStates()).ga2$setPrepared(null);
            if (section.getBiomes() instanceof PalettedContainer<?> biomes) {
                ((Slot) biomes).ga2$setPrepared(null);
            }
        }
        ChunkAccess.TicksToSave ticks = chunk.getTicksForSerialization();
        if (ticks.blocks() instanceof TickSlot blocks) {
            blocks.ga2$setPreparedTicks(null);
        }
        if (ticks.fluids() instanceof TickSlot fluids) {
            fluids.ga2$setPreparedTicks(null);
        }
    }

    public static void onServerStopped() {
        // Counts from jobs that never reached their unload are dropped when the server stops, so a
        // new server starts with a clear queue.
        QUEUED.set(0);
    }

    static <T> void prepareContainer(PalettedContainer<T> container, Function<PalettedContainer.Data<T>, Tag> encode) {
        // Encode from a copy, which is kept to detect later changes to the container.
        PalettedContainer.Data<T> copy = container.data.copy();
        Tag tag = encode.apply(copy);
        // A null tag means the fast encoder could not reproduce the vanilla result. Nothing is
        // staged, and take returns null for this container.
        if (tag != null) {
            ((Slot) container).ga2$setPrepared(new Prepared(copy, tag));
        }
    }

    /**
     * The pre-encoded tag, if there is one and no change has been made to {@code container} since.
     */
    @Nullable
    public static Tag take(PalettedContainer<?> container, Supplier<Tag> encode) {
        Slot holder = (Slot) container;
        Prepared prepared = holder.ga2$prepared();
        if (prepared == null) {
            return null;
        }
        // The slot is cleared before the comparison, so a staged tag is used or rejected only
        // once, whatever the outcome.
        holder.ga2$setPrepared(null);
        // The container's lock is held while it is compared with the copy, so the state checked is
        // a single consistent one.
        container.acquire();
        boolean same;
        try {
            same = same(prepared.copy(), container.data);
        } catch (RuntimeException e) {
            // A comparison that throws counts as a change.
            same = false;
        } finally {
            container.release();
        }
        if (!same) {
            // Changed since the pre-encode; the save encodes the current state afresh.
            CHANGED.increment();
            return null;
        }
        TAKEN.increment();
        // On sampled saves the tag is encoded the normal way and compared, so VerifyCounter can
        // report any mismatch. The prepared tag is still returned either way.
        if (VERIFY.sample()) {
            Tag expected = encode.get();
            VERIFY.result(prepared.tag().equals(expected), "section", expected, prepared.tag());
        }
        return prepared.tag();
    }

    /**
     * The containers hold exactly the same states.
     */
    static boolean same(PalettedContainer.Data<?> a, PalettedContainer.Data<?> b) {
        BitStorage sa = a.storage();
        BitStorage sb = b.storage();
        // Storage must match in class, bit width, size and every packed long before the palettes
        // are looked at.
        if (sa.getClass() != sb.getClass()
                || sa.getBits() != sb.getBits()
                || sa.getSize() != sb.getSize()
                || !Arrays.equals(sa.getRaw(), sb.getRaw())) {
            return false;
        }
        Palette<?> pa = a.palette();
        Palette<?> pb = b.palette();
        // These palettes are compared by class only; the others entry by entry.
        if (pa instanceof GlobalPalette || pb instanceof GlobalPalette) {
            return pa.getClass() == pb.getClass();
        }
        int n = pa.getSize();
        if (pb.getSize() != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            // Entries are compared by reference. Registry-held states and biome holders are
            // expected to be shared instances.
            if (pa.valueFor(i) != pb.valueFor(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An unload that waits for its chunk&rsquo;s pre-encode, up to {@link #MAX_DEFERRALS} times.
     */
    public static final class Deferred implements Runnable {
        private final Runnable task;
        private final CompletableFuture<Void> job;
        private final Owner owner;
        private final ChunkHolder holder;
        private int deferrals;

        public Deferred(Runnable task, CompletableFuture<Void> job, Owner owner, ChunkHolder holder) {
            this.task = task;
            this.job = job;
            this.owner = owner;
            this.holder = holder;
        }

        @Override
        public void run() {
            // While the job is still running, the unload puts itself back with the owner, up to
            // MAX_DEFERRALS times, and only while the owner allows it.
            if (!job.isDone()) {
                if (deferrals < MAX_DEFERRALS && owner.ga2$mayDefer()) {
                    deferrals++;
                    WAITED.increment();
                    owner.ga2$defer(this);
                    return;
                }
                // Stopped waiting; completing the job makes the pool skip what it has not started.
                job.complete(null);
                LATE.increment();
            }
            try {
                task.run();
            } finally {
                // Each job accepted by start is paired with exactly one Deferred run, which takes
                // back the QUEUED count it raised.
                QUEUED.decrementAndGet();
                // Drop staged results so a later save does not compare against stale copies.
                ChunkAccess chunk = holder.getLatestChunk();
                if (chunk != null) {
                    discard(chunk);
                }
            }
        }
    }

    public static String stats() {
        return String.format(Locale.ROOT,
                "sections encoded ahead of saves: %d chunks, %d tags taken, %d changed since (encoded again),"
                        + " %d unloads waited a tick, %d not ready in time, %d left to the save (busy);"
                        + " tick lists taken %d, changed since %d",
                CHUNKS.sum(), TAKEN.sum(), CHANGED.sum(), WAITED.sum(), LATE.sum(), BUSY.sum(),
                TICKS_TAKEN.sum(), TICKS_CHANGED.sum());
    }
}
