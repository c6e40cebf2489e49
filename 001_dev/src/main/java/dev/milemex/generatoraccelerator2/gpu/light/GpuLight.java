package dev.milemex.generatoraccelerator2.gpu.light;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.StateReads;
import dev.milemex.generatoraccelerator2.gpu.Gpu;
import dev.milemex.generatoraccelerator2.gpu.GpuConfig;
import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuDevice;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLight;
import dev.milemex.generatoraccelerator2.parallellight.mixin.DataLayerStorageMapAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.SkyLightSectionStorageAccessor;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.SingleValuePalette;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LightEngine;

import org.slf4j.Logger;

/**
 * Propagates large light increase batches on the GPU. Each batch covers the
 * sections of its entries and their 26 neighbours; whenever a batch cannot be
 * handled there, its entries go back to the CPU queue unchanged.
 */
public final class GpuLight implements ParallelLight.IncreaseOffload {

    /* --- configuration ------------------------------------------------- */

    private static final Logger LOGGER = Ga2Log.get("Light");

    public static final GpuLight INSTANCE = new GpuLight();

    /** Default on. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.gpu.light"));

    /** Batches below this much work stay on the CPU. */
    public static final int MIN_WORK = Integer.getInteger("generatoraccelerator2.gpu.lightMinWork", 4096);

    /** Batches touching more sections than this stay on the CPU. */
    private static final int MAX_SLOTS = Integer.getInteger("generatoraccelerator2.gpu.lightMaxSections", 2048);

    /* --- test hooks ---------------------------------------------------- */

    /** Tests run the offload on this device without the "GPU generation" option. */
    public static volatile GpuDevice testDevice;

    /** Tests send every queue through the offload - no size gate and none of the
     *  adaptive policy. */
    public static volatile boolean testAlways;

    /** Keeps this offload off while another mod changes the light engine. */
    private static volatile BooleanSupplier compatGate = () -> true;

    public static void setCompatGate(BooleanSupplier gate) {
        compatGate = gate;
    }

    /* --- counters ------------------------------------------------------ */

    public static final LongAdder BATCHES = new LongAdder();
    public static final LongAdder ENTRIES = new LongAdder();
    public static final LongAdder SECTIONS = new LongAdder();
    /** Sections whose levels the GPU changed. */
    public static final LongAdder CHANGED = new LongAdder();
    public static final LongAdder NANOS = new LongAdder();
    /** Batches the kernels flagged as racing with a palette change; redone on the CPU. */
    public static final LongAdder RACE = new LongAdder();
    /** Batches the kernels flagged for any other reason; redone on the CPU. */
    public static final LongAdder OUTSIDE = new LongAdder();
    /** Batches that would have had to fill an empty section; redone on the CPU. */
    public static final LongAdder FILL = new LongAdder();
    /** Batches with an entry in a section without stored light data; redone on the CPU. */
    public static final LongAdder UNSTORED = new LongAdder();
    /** Batches touching more than MAX_SLOTS sections; handled by the CPU. */
    public static final LongAdder LARGE = new LongAdder();
    public static final LongAdder ERRORS = new LongAdder();
    /** Batches the adaptive policy left to the CPU by their measured cost. */
    public static final LongAdder CPU_CHOSEN = new LongAdder();
    /** Time spent waiting for the lock before a batch could run. */
    public static final LongAdder LOCK_NANOS = new LongAdder();
    /** Host-side array preparation per batch. */
    public static final LongAdder PREP_NANOS = new LongAdder();
    /** The GPU part: uploads, kernels, the downloads and their finish. */
    public static final LongAdder GPU_NANOS = new LongAdder();
    /** Copying the changed layers back into storage. */
    public static final LongAdder BACK_NANOS = new LongAdder();
    /** Preparation time split into the slots, their levels and neighbours, the
     *  entries, the blocks and the face tables. */
    public static final LongAdder[] PREP_PARTS = {
            new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()};
    /** Stored sections read block by block. */
    public static final LongAdder RAW_SECTIONS = new LongAdder();
    /** Stored sections whose blocks a batch uploads. */
    public static final LongAdder BLOCK_SECTIONS = new LongAdder();

    private GpuLight() {}

    @Override
    public boolean wants(LightEngine<?, ?> engine, boolean sky, int increases, int decreases) {
        if (!ENABLED || testDevice == null && !GpuConfig.enabled() || !compatGate.getAsBoolean()) {
            return false;
        }
        // A block light entry counts as 16 units of work, a sky light entry as one.
        long work = sky ? increases : (long) increases * 16L;
        // testAlways skips only the size gate here; a program must still be ready before any batch
        // goes to the GPU.
        if (!testAlways && work < MIN_WORK) return false;
        // ready() starts the build on first use and returns null until the build lands, so the
        // first large batches after startup always go to the CPU.
        if (ready() == null) return false; // building the program: stay on the CPU
        if (testAlways) return true;
        // Alternate for the first batches so both sides get measured, then take the
        // side with the lower median cost, probing the other one every PROBE_EVERY batches.
        int layer = sky ? 1 : 0;
        boolean gpuWins;
        if (DECIDED[layer] < FIRST_CHOICES) {
            // While fewer than FIRST_CHOICES batches have been decided, even counts go to the GPU
            // and odd counts to the CPU, so each side gets three measurements per layer.
            gpuWins = DECIDED[layer]++ % 2 == 0;
        } else {
            double g = GPU_COST[layer].median(), c = CPU_COST[layer].median();
            // A negative median means that side has no measurements yet, and then the GPU is
            // chosen. Ties also go to the GPU.
            gpuWins = g < 0 || c < 0 || g <= c;
            // The probe counter only advances once both sides have a median, so a side that has
            // never been measured is never reached through the probe.
            if (g >= 0 && c >= 0 && ++SINCE_PROBE[layer] >= PROBE_EVERY) {
                SINCE_PROBE[layer] = 0;
                // Flipping the choice every PROBE_EVERY batches keeps the losing side's cost
                // fresh, so the policy can switch back when costs shift.
                gpuWins = !gpuWins; // the interval probe
            }
        }
        if (!gpuWins) {
            CPU_CHOSEN.increment();
        }
        return gpuWins;
    }

    @Override
    public void cpuIncreases(boolean sky, int increases, long nanos) {
        long work = sky ? increases : (long) increases * 16L;
        // This applies the same work rule as wants(), so CPU costs come only from batches the GPU
        // could also have taken and the two medians compare like with like.
        if (work >= MIN_WORK) {
            CPU_COST[sky ? 1 : 0].add(nanos, increases);
        }
    }

    /* --- adaptive policy ----------------------------------------------- */

    /** Recent per-entry costs of one layer's queue on one side. */
    private static final class Costs {
        private final double[] ring = new double[8];
        private int n, next;

        synchronized void add(long nanos, int entries) {
            // The cost is stored per entry, so batches of different sizes can be compared. An
            // entries value of zero is treated as one, which avoids dividing by zero.
            ring[next] = (double) nanos / Math.max(1, entries);
            // The ring overwrites its oldest value, so the median covers at most the last 8
            // batches.
            next = (next + 1) % ring.length;
            if (n < ring.length) {
                n++;
            }
        }

        synchronized double median() {
            if (n == 0) {
                return -1; // nothing measured yet
            }
            double[] s = Arrays.copyOf(ring, n);
            Arrays.sort(s);
            // For an even count this takes the upper of the two middle values; for example, with 4
            // values it takes s[2].
            return s[n / 2];
        }
    }

    private static final Costs[] GPU_COST = {new Costs(), new Costs()};
    private static final Costs[] CPU_COST = {new Costs(), new Costs()};
    private static final int[] SINCE_PROBE = new int[2];
    /** Batches decided by strict alternation, per layer. */
    private static final int[] DECIDED = new int[2];
    private static final int PROBE_EVERY = 32;
    private static final int FIRST_CHOICES = 6;

    /* --- build --------------------------------------------------------- */

    private static volatile LightProgram program;
    private static volatile GpuDevice building;
    /** Set once the GPU path gives up; the reason shows in the status lines. */
    private static volatile String off;

    @Nullable private static LightProgram ready() {
        if (off != null) return null;
        GpuDevice device = testDevice != null ? testDevice : Gpu.device();
        if (device == null) return null;
        LightProgram p = program;
        // A program is reused only for the same device and only while it is open. A device change
        // or a close triggers a new build.
        if (p != null && p.device == device && !p.closed) return p;
        // building is checked first without the lock, then again under LOCK, so at most one build
        // thread starts per device.
        if (building != device) {
            // The build runs on its own thread; callers stay on the CPU until it lands.
            synchronized (LOCK) {
                if (building != device) { // re-check under the lock
                    building = device;
                    Thread t = new Thread(() -> build(device), "GA2 GPU light build");
                    t.setDaemon(true);
                    t.start();
                }
            }
        }
        return null;
    }

    private static void build(GpuDevice device) {
        try {
            long t0 = System.nanoTime();
            LightProgram p = new LightProgram(device, "-cl-std=CL1.2 -cl-fp32-correctly-rounded-divide-sqrt");
            // The release runs under LOCK, the same lock every batch holds, so a program is never
            // released while a batch is using it. Batches check p.closed under that lock.
            device.onClose(() -> {
                synchronized (LOCK) {
                    p.release();
                    if (program == p) {
                        program = null;
                    }
                }
            });
            program = p;
            LOGGER.info("light program built in {} ms -> large light batches can propagate on the GPU",
                    (System.nanoTime() - t0) / 1_000_000);
        } catch (RuntimeException | LinkageError e) {
            // Once off is set, ready() returns null for the rest of the run, so a failed build is
            // never retried.
            off = "the light program did not build: " + e;
            LOGGER.warn("light program did not build ({}) -> light stays on the CPU", e.toString());
        }
    }

    /* --- one batch ----------------------------------------------------- */

    private static final Object LOCK = new Object();

    /** Scratch reused across batches, per thread. Buffers only ever grow. */
    private static final class Scratch {
        /* Queue */
        long[] entries = new long[1024];
        /* Slots */
        final LightTypes types = new LightTypes();
        final Long2IntOpenHashMap slotOf = new Long2IntOpenHashMap();
        final LongOpenHashSet seedSections = new LongOpenHashSet();
        final LongArrayList keys = new LongArrayList();
        /** Per chunk of the batch: one lookup serves all its sections. */
        final Long2ObjectOpenHashMap<ChunkInfo> chunks = new Long2ObjectOpenHashMap<>();
        /** View of the host buffer the block words are uploaded from. */
        LongBuffer words;
        int wordCount;
        final IntArrayList sinfo = new IntArrayList();
        final ShortArrayList pal = new ShortArrayList();
        /* Seeds */
        int[] seeds = new int[0];
        /* Slots with stored light data: only these get block data and kernel work. */
        final IntArrayList kslots = new IntArrayList();
        /* Per-slot arrays */
        byte[] storing = new byte[0];
        int[] nbr = new int[0];
        int[] hazard = new int[0];
        int[] changed = new int[0];
        /* The downloaded nibbles of every slot. */
        byte[] out = new byte[0];
        /* The position reused for block state lookups in raw reads. */
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        private Scratch() {
            // Because the default return value is -1, slotOf.get tells a section outside the batch
            // apart from slot 0.
            slotOf.defaultReturnValue(-1); // -1 marks a section outside the batch
        }
    }

    private static final Direction[] DIRECTIONS = Direction.values();
    /** A whole section of one level, per level. */
    private static final byte[][] LEVELS;
    static {
        LEVELS = new byte[16][2048];
        for (int v = 0; v < 16; v++) {
            // Each byte holds two 4-bit levels, so level 3 fills the section with 0x33.
            Arrays.fill(LEVELS[v], (byte) (v | (v << 4)));
        }
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** One chunk's sections, however many of them the entries name; kind says how
     *  they are read. */
    private static final int KIND_NONE = 0, KIND_PROTO = 1, KIND_LEVEL = 2, KIND_OTHER = 3;
    private record ChunkInfo(@Nullable LightChunk chunk, int kind, @Nullable LevelChunkSection[] sections,
            int minSection) {}

    @Override
    public int propagateIncreases(LightEngine<?, ?> engine, boolean sky) {
        LightEngineAccessor e = (LightEngineAccessor) engine;
        LongArrayFIFOQueue queue = e.ga2pl$increaseQueue();
        int n = queue.size();
        if (n == 0) {
            return 0;
        }
        LightProgram p = ready();
        if (p == null) {
            return -1; // the CPU propagates
        }
        long t0 = System.nanoTime();
        Scratch s = SCRATCH.get();
        // The array grows to at least twice its old size, so repeated small increases in n do not
        // reallocate on every batch.
        if (s.entries.length < n) {
            s.entries = new long[Math.max(n, s.entries.length * 2)];
        }
        long[] entries = s.entries;
        for (int i = 0; i < n; i++) {
            // The queue is drained before the lock is taken, and the same n longs are put back if
            // the batch fails. This keeps the CPU's view of the queue exactly as it was.
            entries[i] = queue.dequeueLong();
        }
        int result;
        try {
            long locking = System.nanoTime();
            synchronized (LOCK) {
                LOCK_NANOS.add(System.nanoTime() - locking);
                // A program closed between ready() and taking the lock is treated as a failed
                // batch, and the entries go back to the CPU.
                result = p.closed ? -1 : run(p, e, sky, s, entries, n / 2);
            }
        } catch (RuntimeException | LinkageError ex) {
            ERRORS.increment();
            // Any exception disables the GPU path for good, not just for this batch.
            off = "a light batch failed on the GPU: " + ex;
            LOGGER.warn("light batch failed on the GPU ({}) -> light stays on the CPU", ex.toString());
            result = -1;
        }
        // The -1 cases (too large, unstored, kernel flags, closed program) have already released
        // the lock. The queue is refilled in its original order.
        if (result < 0) {
            for (int i = 0; i < n; i++) {
                queue.enqueue(entries[i]); // the CPU needs exactly what was taken
            }
            return -1;
        }
        long dt = System.nanoTime() - t0;
        NANOS.add(dt);
        // Each queued entry takes two longs, so n / 2 is the entry count.
        GPU_COST[sky ? 1 : 0].add(dt, n / 2);
        return result;
    }

    /** Returns the entries propagated or -1. Runs under LOCK. */
    private static int run(LightProgram p, LightEngineAccessor e, boolean sky, Scratch s,
            long[] entries, int count) {
        long tPrep = System.nanoTime();
        LayerLightSectionStorageAccessor storage = (LayerLightSectionStorageAccessor) e.ga2pl$storage();
        DataLayerStorageMap<? extends DataLayerStorageMap<?>> updating = (DataLayerStorageMap<? extends DataLayerStorageMap<?>>) storage.ga2pl$updatingSectionData();
        Long2ObjectOpenHashMap<DataLayer> map = ((DataLayerStorageMapAccessor) updating).ga2pl$map();
        BlockGetter level = e.ga2pl$chunkSource().getLevel();

        /* The section set must fit in MAX_SLOTS. */
        if (!slots(s, entries, count)) {
            // Nothing has been uploaded yet, so returning here costs the CPU only the slot lookup.
            LARGE.increment();
            return -1;
        }
        int slots = s.keys.size();
        long tSlots = System.nanoTime();
        PREP_PARTS[0].add(tSlots - tPrep);

        /* Each slot's stored 4-bit levels, neighbours and hazard bits. */
        if (s.storing.length < slots) {
            // The per-slot arrays grow with 50% headroom; for example, 100 slots allocate 150
            // entries, and nbr allocates 900 ints. All four arrays are resized together, so only
            // storing's length is checked.
            int c = slots + (slots >> 1);
            s.storing = new byte[c];
            s.nbr = new int[c * 6];
            s.hazard = new int[c];
            s.changed = new int[c];
        }
        // Each slot takes 2,048 bytes, which is 4,096 blocks at 4 bits each.
        ByteBuffer snHost = p.host(LightProgram.Buf.SN, slots * 2048);
        int stored = levels(s, snHost, map, sky ? (SkyLightSectionStorageAccessor) storage : null, slots);
        snHost.limit(slots * 2048);
        long tLevels = System.nanoTime();
        PREP_PARTS[1].add(tLevels - tSlots);

        /* Entries: position within the slots and the queued value. */
        if (s.seeds.length < count * 2) {
            // The array is allocated at three ints per entry for headroom, though only two per
            // entry are used.
            s.seeds = new int[count * 2 + count];
        }
        if (!seeds(s, entries, count)) {
            UNSTORED.increment();
            return -1;
        }
        long tSeeds = System.nanoTime();
        PREP_PARTS[2].add(tSeeds - tLevels);

        LightTypes types = s.types;
        types.reset();
        /* The blocks of every stored section, as palette words or raw types. */
        s.chunks.clear();
        // 8,192 bytes covers one raw section, which is 4,096 blocks at 16 bits each. Palette words
        // are never larger than that. Math.max keeps the buffer non-empty when no slot is stored.
        ByteBuffer wordsHost = p.host(LightProgram.Buf.WORDS, Math.max(1, stored) * 8192);
        s.words = wordsHost.asLongBuffer();
        s.wordCount = 0;
        s.sinfo.clear();
        s.pal.clear();
        s.kslots.clear();
        // Only stored slots get block data, and kslots keeps them in slot order.
        storedBlocks(s, types, level, e, slots);
        // The map is cleared again so it does not hold references to chunks between batches.
        s.chunks.clear();
        int nk = s.kslots.size();
        long tBlocks = System.nanoTime();
        PREP_PARTS[3].add(tBlocks - tSeeds);
        BLOCK_SECTIONS.add(nk);
        LightTypes.Faces faces = types.faceTables();
        PREP_PARTS[4].add(System.nanoTime() - tBlocks);

        long tGpu = System.nanoTime();
        long q = p.queue;
        ClApi cl = p.cl;
        // Only the words actually written are sent: wordCount longs at 8 bytes each.
        long words = p.upload(LightProgram.Buf.WORDS, wordsHost.limit(s.wordCount * 8));
        long sinfo = p.upload(LightProgram.Buf.SINFO,
                ints(p, LightProgram.Buf.SINFO, s.sinfo.elements(), s.sinfo.size()));
        long pal = p.upload(LightProgram.Buf.PAL, shorts(p, LightProgram.Buf.PAL, s.pal.elements(), s.pal.size()));
        // The types buffer has 2 bytes per block, because types are 16-bit. The kernel fills it
        // instead of receiving an upload.
        long typesMem = p.buffer(LightProgram.Buf.TYPES, slots * 4096L * 2L);
        long sn = p.upload(LightProgram.Buf.SN, snHost);
        // The current levels use 4 bytes per block and are filled from sn by kPrepare.
        long cur = p.buffer(LightProgram.Buf.CUR, slots * 4096L * 4L);
        long seeds = p.upload(LightProgram.Buf.SEEDS, ints(p, LightProgram.Buf.SEEDS, s.seeds, count * 2));
        long nbr = p.upload(LightProgram.Buf.NBR, ints(p, LightProgram.Buf.NBR, s.nbr, slots * 6));
        long storing = p.upload(LightProgram.Buf.STORING, bytes(p, LightProgram.Buf.STORING, s.storing, slots));
        long hazard = p.upload(LightProgram.Buf.HAZARD, ints(p, LightProgram.Buf.HAZARD, s.hazard, slots));
        long opac = p.upload(LightProgram.Buf.OPAC, bytes(p, LightProgram.Buf.OPAC, types.opacity, types.count));
        long face = p.upload(LightProgram.Buf.FACE, shorts(p, LightProgram.Buf.FACE, types.faces, types.count * 6));
        long cover = p.upload(LightProgram.Buf.COVER,
                bytes(p, LightProgram.Buf.COVER, faces.cover(), faces.cover().length));
        long part = p.upload(LightProgram.Buf.PART, shorts(p, LightProgram.Buf.PART, faces.part(), faces.part().length));
        long pairs = p.upload(LightProgram.Buf.PAIRS,
                ints(p, LightProgram.Buf.PAIRS, faces.pairs(), faces.pairs().length));
        long kslots = p.upload(LightProgram.Buf.KSLOTS, ints(p, LightProgram.Buf.KSLOTS, s.kslots.elements(), nk));
        // The change masks must start at zero, because the kernels only set bits and applyChanged
        // treats any non-zero mask as a change.
        Arrays.fill(s.changed, 0, slots, 0);
        long changed = p.upload(LightProgram.Buf.CHANGED, ints(p, LightProgram.Buf.CHANGED, s.changed, slots));
        // The fail word starts at zero, and each kernel may set its flag bits.
        long fail = p.upload(LightProgram.Buf.FAIL, ints(p, LightProgram.Buf.FAIL, new int[] {0}, 1));
        long out = p.buffer(LightProgram.Buf.OUT, slots * 2048L);

        int a = 0;
        cl.argMem(p.kPrepare, a++, words);
        cl.argMem(p.kPrepare, a++, sinfo);
        cl.argMem(p.kPrepare, a++, pal);
        cl.argMem(p.kPrepare, a++, typesMem);
        cl.argInt(p.kPrepare, a++, nk);
        cl.argMem(p.kPrepare, a++, fail);
        cl.argMem(p.kPrepare, a++, sn);
        cl.argMem(p.kPrepare, a++, cur);
        cl.argInt(p.kPrepare, a, slots);
        // One work item per block of every slot is launched, in groups of 64.
        rel(cl, cl.launch(q, p.kPrepare, slots * 4096L, 64L));

        // Arguments 0 to 2 change on every round and are set inside the loop. Argument 1 is set
        // once just below the loop setup.
        a = 3; // 0: the level, 1: sky or block light, 2: whether this is the first round
        cl.argMem(p.kLevel, a++, seeds);
        cl.argInt(p.kLevel, a++, count);
        cl.argMem(p.kLevel, a++, kslots);
        cl.argInt(p.kLevel, a++, nk);
        stepArgs(cl, p.kLevel, a,
                new long[] {nbr, storing, sn, cur, typesMem, opac, face, cover, part, pairs},
                faces.partials(), hazard, fail);
        cl.argInt(p.kLevel, 1, sky ? 1 : 0);
        // There are 14 rounds, one for each level from 15 down to 2. No round runs for levels 1 or
        // 0.
        for (int lvl = 15; lvl >= 2; lvl--) {
            cl.argInt(p.kLevel, 0, lvl);
            // Only the round for level 15 is flagged as the first round.
            cl.argInt(p.kLevel, 2, lvl == 15 ? 1 : 0);
            // The global size covers one work item per entry plus one per block of every stored
            // slot. Events are released right away because ordering comes from the in-order queue
            // and the final finish.
            rel(cl, cl.launch(q, p.kLevel, count + nk * 4096L, 64L));
        }

        cl.argMem(p.kFinish, 0, kslots);
        cl.argInt(p.kFinish, 1, nk);
        cl.argMem(p.kFinish, 2, sn);
        cl.argMem(p.kFinish, 3, cur);
        cl.argMem(p.kFinish, 4, changed);
        cl.argMem(p.kFinish, 5, out);
        // kFinish covers only stored slots. The outputs of slots without stored data are never
        // used, because only changed slots are copied back.
        rel(cl, cl.launch(q, p.kFinish, nk * 4096L, 64L));

        ByteBuffer failHost = p.host(LightProgram.Buf.FAIL, 4);
        ByteBuffer changedHost = p.host(LightProgram.Buf.CHANGED, slots * 4);
        ByteBuffer outHost = p.host(LightProgram.Buf.OUT, slots * 2048);
        p.download(fail, failHost.limit(4));
        p.download(changed, changedHost.limit(slots * 4));
        p.download(out, outHost.limit(slots * 2048));
        // The downloads are enqueued before finish, and only after finish are the host buffers
        // read.
        cl.finish(q);
        int failed = failHost.getInt(0);
        if (failed != 0) {
            // If several flags are set, the fill flag (2) is counted before the race flag (8), and
            // anything else is counted as OUTSIDE. Each failed batch is counted once.
            if ((failed & 2) != 0) FILL.increment();
            else if ((failed & 8) != 0) RACE.increment();
            else OUTSIDE.increment();
            return -1; // the CPU propagates and re-queues the entries
        }
        changedHost.asIntBuffer().get(s.changed, 0, slots);

        /* Out bytes are only copied back for changed slots. */
        if (s.out.length < slots * 2048) {
            // The buffer grows by a quarter beyond what is needed: slots << 9 equals slots * 2048
            // / 4.
            s.out = new byte[slots * 2048 + (slots << 9)];
        }
        outHost.get(s.out, 0, slots * 2048);
        long tBack = System.nanoTime();
        GPU_NANOS.add(tBack - tGpu);
        PREP_NANOS.add(tGpu - tPrep);

        // Storage is modified only after the fail check, so a failed batch leaves the stored light
        // untouched.
        int changedCount = applyChanged(s, storage, map, slots);
        // The cache is cleared after writing back, because applyChanged may have replaced layers
        // in the map.
        updating.clearCache();
        BATCHES.increment();
        ENTRIES.add(count);
        SECTIONS.add(slots);
        CHANGED.add(changedCount);
        BACK_NANOS.add(System.nanoTime() - tBack);
        return count;
    }

    /** The batch's section set: each entry's section plus its 26 neighbours.
     *  Returns false once it grows past MAX_SLOTS. */
    private static boolean slots(Scratch s, long[] entries, int count) {
        Long2IntOpenHashMap slotOf = s.slotOf;
        LongArrayList keys = s.keys;
        slotOf.clear();
        keys.clear();
        s.seedSections.clear();
        // Long.MAX_VALUE serves as a "no previous section" marker. Consecutive entries in the same
        // section then skip the set lookup.
        long lastSection = Long.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            long section = SectionPos.blockToSection(entries[2 * i]);
            if (section != lastSection) {
                lastSection = section;
                // A section already seen earlier, but not in the entry just before, is skipped
                // here, so its 27-section block is added only once.
                if (!s.seedSections.add(section)) {
                    continue;
                }
                int sx = SectionPos.x(section), sy = SectionPos.y(section), sz = SectionPos.z(section);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            long k = SectionPos.asLong(sx + dx, sy + dy, sz + dz);
                            if (!slotOf.containsKey(k)) {
                                slotOf.put(k, keys.size());
                                keys.add(k);
                            }
                        }
                    }
                }
                // The size is checked once per new seed section, so the set may overshoot
                // MAX_SLOTS by up to 26 before the check returns false.
                if (keys.size() > MAX_SLOTS) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Writes each slot's stored levels (zero where nothing is stored), its six
     *  neighbour slots and, for sky light, its hazard bits. Returns the number of
     *  stored slots. */
    private static int levels(Scratch s, ByteBuffer snHost, Long2ObjectOpenHashMap<DataLayer> map,
            @Nullable SkyLightSectionStorageAccessor sky, int slots) {
        Long2IntOpenHashMap slotOf = s.slotOf;
        LongArrayList keys = s.keys;
        int stored = 0;
        for (int slot = 0; slot < slots; slot++) {
            long key = keys.getLong(slot);
            DataLayer layer = map.get(key);
            s.storing[slot] = (byte) (layer != null ? 1 : 0);
            int base = slot * 2048;
            if (layer == null) {
                // A slot without stored data is uploaded as all zeros and marked with storing 0.
                snHost.put(base, LEVELS[0], 0, 2048);
            } else {
                stored++;
                // A homogenous layer is uploaded from LEVELS for its single level, so its own data
                // array is never read.
                snHost.put(base, layer.isDefinitelyHomogenous()
                        ? LEVELS[layer.get(0, 0, 0)] : layer.getData(), 0, 2048);
            }
            int x = SectionPos.x(key), y = SectionPos.y(key), z = SectionPos.z(key);
            for (Direction d : DIRECTIONS) {
                int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                // A neighbour outside the batch gets -1 from slotOf.
                s.nbr[slot * 6 + d.ordinal()] = slotOf.get(SectionPos.asLong(nx, ny, nz));
            }
            // Hazard bits are computed only for sky light; block light always gets 0.
            s.hazard[slot] = sky != null ? hazard(map, sky, key) : 0;
        }
        return stored;
    }

    /** Packs each entry as its slot and position within the section, plus the low
     *  12 bits of its queued value. Returns false if an entry's section has no
     *  stored light data. */
    private static boolean seeds(Scratch s, long[] entries, int count) {
        Long2IntOpenHashMap slotOf = s.slotOf;
        for (int i = 0; i < count; i++) {
            long pos = entries[2 * i];
            int x = BlockPos.getX(pos);
            int y = BlockPos.getY(pos);
            int z = BlockPos.getZ(pos);
            int slot = slotOf.get(SectionPos.blockToSection(pos));
            // Every entry must lie in a stored slot. Its own section is always present in slotOf,
            // so this in practice rejects entries in unstored sections.
            if (slot < 0 || s.storing[slot] == 0) {
                return false;
            }
            // The block index is y << 8 | z << 4 | x within the section. For example, local (x 3,
            // y 2, z 5) in slot 7 gives 7 * 4096 + 512 + 80 + 3 = 29,267.
            s.seeds[2 * i] = slot * 4096 + ((y & 0xf) << 8 | (z & 0xf) << 4 | x & 0xf);
            // Only the low 12 bits of the queued value are kept.
            s.seeds[2 * i + 1] = (int) (entries[2 * i + 1] & 0xfffL);
        }
        return true;
    }

    /** Reads the blocks of every stored slot and lists those slots in kslots. */
    private static void storedBlocks(Scratch s, LightTypes types, BlockGetter level, LightEngineAccessor e,
            int slots) {
        LongArrayList keys = s.keys;
        for (int slot = 0; slot < slots; slot++) {
            if (s.storing[slot] != 0) {
                s.kslots.add(slot);
                blocks(s, types, level, e, slot, keys.getLong(slot));
            }
        }
    }

    /** Copies the changed slots back into storage (copying a layer on its first
     *  change) and marks the sections their masks name as affected. Returns the
     *  number of changed slots. */
    private static int applyChanged(Scratch s, LayerLightSectionStorageAccessor storage,
            Long2ObjectOpenHashMap<DataLayer> map, int slots) {
        LongArrayList keys = s.keys;
        LongSet changedSections = storage.ga2pl$changedSections();
        LongSet affected = storage.ga2pl$sectionsAffectedByLightUpdates();
        int changedCount = 0;
        for (int slot = 0; slot < slots; slot++) {
            int mask = s.changed[slot];
            if (mask == 0) {
                continue;
            }
            changedCount++;
            long key = keys.getLong(slot);
            DataLayer layer;
            // The first change of a section copies its layer and puts the copy in the map before
            // writing to it. Later changes write to that copy in place.
            if (changedSections.add(key)) {
                layer = map.get(key).copy();
                map.put(key, layer);
            } else {
                layer = map.get(key);
            }
            System.arraycopy(s.out, slot * 2048, layer.getData(), 0, 2048);
            int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
            // Bit b stands for the neighbour at (b / 9 - 1, b / 3 % 3 - 1, b % 3 - 1).
            for (int b = 0; b < 27; b++) {
                if ((mask >> b & 1) != 0) {
                    affected.add(SectionPos.asLong(sx + b / 9 - 1, sy + b / 3 % 3 - 1, sz + b % 3 - 1));
                }
            }
        }
        return changedCount;
    }

    /** For a section above missing sky light data, one bit per horizontal direction
     *  whose neighbour column has stored data within that gap. */
    private static int hazard(Long2ObjectOpenHashMap<DataLayer> map,
            SkyLightSectionStorageAccessor sky, long key) {
        int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
        int j = 0;
        // This counts j, the consecutive sections directly below that have no stored layer while
        // the sky storage still reports light data at or below that height.
        while (map.get(SectionPos.asLong(sx, sy - j - 1, sz)) == null
                && sky.ga2pl$hasLightDataAtOrBelow(sy - j - 1)) {
            j++;
        }
        if (j == 0) return 0; // the section below has stored data
        int bits = 0;
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            int tx = sx + d.getStepX(), tz = sz + d.getStepZ();
            // Only the same j-section gap in each horizontal neighbour column is scanned, from sy
            // - 1 down to sy - j.
            for (int y = sy - 1; y >= sy - j; y--) {
                if (map.get(SectionPos.asLong(tx, y, tz)) != null) {
                    // The bit index is the direction's ordinal, so bits 2 to 5 are used for north,
                    // south, west and east.
                    bits |= 1 << d.ordinal();
                    break;
                }
            }
        }
        return bits;
    }

    /** Adds one stored section's blocks: palette words where the palette can be
     *  uploaded as it is, one type for uniform sections, raw types otherwise. */
    private static void blocks(Scratch s, LightTypes types, BlockGetter level,
            LightEngineAccessor e, int slot, long key) {
        int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
        // Chunk lookups are cached per batch, so every stored section of one column shares a
        // single getChunkForLighting call.
        ChunkInfo c = s.chunks.get(ChunkPos.pack(sx, sz));
        if (c == null) {
            c = chunkInfo(e.ga2pl$chunkSource().getChunkForLighting(sx, sz));
            s.chunks.put(ChunkPos.pack(sx, sz), c);
        }
        // A missing chunk is uploaded as one bedrock type for the whole section.
        if (c.kind == KIND_NONE) { // no chunk: bedrock
            single(s, slot, types.type(Blocks.BEDROCK.defaultBlockState()));
            return;
        }
        if (c.kind == KIND_OTHER) { // unknown chunk class: read state by state
            LightChunk chunk = c.chunk;
            // Index i packs x as i & 15, z as (i >> 4) & 15 and y as i >> 8, the same layout the
            // seeds use.
            raw(s, types, level, slot, sx, sy, sz, i -> chunk.getBlockState(s.pos.set(
                    (sx << 4) + (i & 15), (sy << 4) + (i >> 8), (sz << 4) + ((i >> 4) & 15))));
            return;
        }
        int index = sy - c.minSection;
        if (index < 0 || index >= c.sections.length) { // outside the chunk's sections
            // Sections outside a chunk's range are void air in proto chunks and air otherwise.
            single(s, slot, types.type((c.kind == KIND_PROTO ? Blocks.VOID_AIR : Blocks.AIR).defaultBlockState()));
            return;
        }
        LevelChunkSection section = c.sections[index];
        if (section.hasOnlyAir()) {
            single(s, slot, types.type(Blocks.AIR.defaultBlockState()));
            return;
        }
        PalettedContainer.Data<BlockState> data = section.getStates().data;
        Palette<BlockState> palette = data.palette();
        BitStorage storage = data.storage();
        /* Vanilla palettes and storages upload their words as they are; anything
         * else is read state by state. */
        boolean known = (palette instanceof LinearPalette || palette instanceof HashMapPalette
                || palette instanceof SingleValuePalette)
                && (storage instanceof SimpleBitStorage || storage instanceof ZeroBitStorage);
        if (known) {
            int size = palette.getSize();
            int po = s.pal.size();
            boolean dynamic = false;
            for (int id = 0; id < size; id++) {
                BlockState state = palette.valueFor(id);
                // A dynamic state's type depends on its position, so one palette entry cannot
                // describe it.
                if (LightTypes.dynamic(state)) { // even one such state sends the section to raw reads
                    dynamic = true;
                    break;
                }
                s.pal.add((short) types.type(state));
            }
            if (!dynamic) {
                int bits = storage.getBits();
                int wo = s.wordCount;
                // Zero-bit storage writes no words; the kernel then uses the section's single
                // palette entry.
                if (bits != 0) {
                    long[] raw = storage.getRaw();
                    s.words.put(wo, raw, 0, raw.length);
                    s.wordCount += raw.length;
                }
                info(s, slot, bits, wo, po, size);
                return;
            }
            // The partial palette is removed so that later sections' palette offsets stay
            // contiguous.
            s.pal.size(po); // drop the partial palette
        }
        raw(s, types, level, slot, sx, sy, sz, i -> StateReads.get(data, i));
    }

    private static void info(Scratch s, int slot, int bits, int words, int palette, int size) {
        // Each section record is five ints: slot, bits, word offset, palette offset and palette
        // size.
        var info = s.sinfo;
        info.add(slot);
        info.add(bits);
        info.add(words);
        info.add(palette);
        info.add(size);
    }

    private static void single(Scratch s, int slot, int type) {
        int po = s.pal.size(); // one palette entry, no words
        s.pal.add((short) type);
        // A uniform section is recorded with zero bits and one palette entry, the same shape as a
        // zero-bit storage.
        info(s, slot, 0, 0, po, 1);
    }

    /** Maps every state of a section to its type, four 16-bit types per word. */
    private static void raw(Scratch s, LightTypes types, BlockGetter level,
            int slot, int sx, int sy, int sz, IntFunction<BlockState> state) {
        RAW_SECTIONS.increment();
        int wo = s.wordCount;
        long word = 0;
        for (int i = 0; i < 4096; i++) {
            BlockState b = state.apply(i);
            int t;
            if (LightTypes.dynamic(b)) { // the type depends on the position
                // A new BlockPos is created here because level lookups may keep the position,
                // unlike the reused s.pos.
                t = types.typeAt(b, level, new BlockPos((sx << 4) + (i & 15), (sy << 4) + (i >> 8),
                        (sz << 4) + ((i >> 4) & 15)));
            } else {
                t = types.type(b);
            }
            // Four 16-bit types are packed per long, with block i at bit (i & 3) * 16. For
            // example, block 5 goes to bits 16 to 31 of the second word.
            word |= (long) (t & 0xffff) << ((i & 3) << 4);
            if ((i & 3) == 3) {
                s.words.put(s.wordCount++, word);
                word = 0;
            }
        }
        // Raw sections are marked with 16 bits, palette offset -1 and a size of 65,536, so each
        // word holds the types themselves rather than palette indices.
        info(s, slot, 16, wo, -1, 65536);
    }

    private static ChunkInfo chunkInfo(@Nullable LightChunk chunk) {
        if (chunk == null) {
            return new ChunkInfo(null, KIND_NONE, null, 0);
        }
        Class<?> c = chunk.getClass();
        // Exact class checks are used, so subclasses of these chunk classes are read as
        // KIND_OTHER.
        if (c == ProtoChunk.class) {
            ChunkAccess a = (ChunkAccess) chunk;
            return new ChunkInfo(chunk, KIND_PROTO, a.getSections(), a.getMinSectionY());
        }
        LevelChunk level = c == LevelChunk.class ? (LevelChunk) chunk
                : c == ImposterProtoChunk.class ? ((ImposterProtoChunk) chunk).getWrapped() : null;
        // Debug worlds and LevelChunk subclasses are read state by state.
        if (level != null && level.getClass() == LevelChunk.class && !level.getLevel().isDebug()) {
            return new ChunkInfo(chunk, KIND_LEVEL, level.getSections(), level.getMinSectionY());
        }
        return new ChunkInfo(chunk, KIND_OTHER, null, 0);
    }

    private static int stepArgs(ClApi cl, long k, int a, long[] mems, int np, long hazard, long fail) {
        // Exactly ten memory arguments are read from mems, and their order must match the kernel's
        // parameter list.
        for (int i = 0; i < 10; i++) {
            cl.argMem(k, a++, mems[i]);
        }
        cl.argInt(k, a++, np);
        cl.argMem(k, a++, hazard);
        cl.argMem(k, a++, fail);
        return a;
    }

    private static void rel(ClApi cl, long event) {
        if (event != 0) {
            cl.releaseEvent(event);
        }
    }

    private static ByteBuffer bytes(LightProgram p, LightProgram.Buf buf, byte[] a, int n) {
        ByteBuffer b = p.host(buf, n);
        // flip sets the limit to n, so only n bytes are uploaded.
        b.put(a, 0, n).flip();
        return b;
    }

    private static ByteBuffer ints(LightProgram p, LightProgram.Buf buf, int[] a, int n) {
        ByteBuffer b = p.host(buf, n * 4);
        b.asIntBuffer().put(a, 0, n);
        return b.limit(n * 4);
    }

    private static ByteBuffer shorts(LightProgram p, LightProgram.Buf buf, short[] a, int n) {
        ByteBuffer b = p.host(buf, n * 2);
        b.asShortBuffer().put(a, 0, n);
        return b.limit(n * 2);
    }

    /* --- reporting ------------------------------------------------------ */

    /** Status lines describing the offload and its counters. */
    public static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        String state = !ENABLED ? "off (-Dgeneratoraccelerator2.gpu.light=false)"
                : off != null ? "off (" + off + ")"
                // With a test device the switch does not decide anything.
                : testDevice == null && !GpuConfig.enabled() ? "off (GPU generation off)"
                : !compatGate.getAsBoolean() ? "off (another mod changes the light engine)"
                : program != null ? "on" : "waiting for the GPU";
        lines.add("GPU light: " + state + ", batches of at least " + MIN_WORK + " work");
        long batches = BATCHES.sum();
        lines.add(String.format(Locale.ROOT,
                "  %,d batches on the GPU (%,d entries, %,d sections, %,d changed), %.2f ms each on the light thread; back to the CPU: %,d empty-section fills, %,d palettes changed while read, %,d too large, %,d other; %,d left to the CPU by time",
                batches, ENTRIES.sum(), SECTIONS.sum(), CHANGED.sum(),
                batches == 0 ? 0.0 : NANOS.sum() / 1e6 / batches,
                FILL.sum(), RACE.sum(), LARGE.sum(), OUTSIDE.sum() + UNSTORED.sum() + ERRORS.sum(),
                CPU_CHOSEN.sum()));
        lines.add(String.format(Locale.ROOT,
                "  ns per queued entry (median of the last 8 batches), GPU / CPU: block light %s / %s, sky light %s / %s",
                cost(GPU_COST[0].median()), cost(CPU_COST[0].median()),
                cost(GPU_COST[1].median()), cost(CPU_COST[1].median())));
        lines.add(String.format(Locale.ROOT,
                "  per batch on the light thread: %.2f ms waiting for the lock, %.2f ms for the host arrays, %.2f ms on the GPU (transfers and kernels), %.2f ms writing back",
                batches == 0 ? 0.0 : LOCK_NANOS.sum() / 1e6 / batches,
                batches == 0 ? 0.0 : PREP_NANOS.sum() / 1e6 / batches,
                batches == 0 ? 0.0 : GPU_NANOS.sum() / 1e6 / batches,
                batches == 0 ? 0.0 : BACK_NANOS.sum() / 1e6 / batches));
        // This divisor turns a nanosecond sum into milliseconds per batch and avoids dividing by
        // zero when there are no batches.
        double per = Math.max(1, batches) * 1e6; // divisor for ms per batch
        lines.add(String.format(Locale.ROOT,
                "  host arrays per batch: %.3f ms the slots, %.3f ms their levels and neighbours, %.3f ms the entries, %.3f ms the blocks, %.3f ms the face tables; %,d of %,d stored sections read block by block",
                PREP_PARTS[0].sum() / per, PREP_PARTS[1].sum() / per, PREP_PARTS[2].sum() / per,
                PREP_PARTS[3].sum() / per, PREP_PARTS[4].sum() / per,
                RAW_SECTIONS.sum(), BLOCK_SECTIONS.sum()));
        return lines;
    }

    /** The counters report() diffs. */
    public static long[] snapshot() {
        // The order here is the index layout that report() reads by position.
        return new long[] {BATCHES.sum(), ENTRIES.sum(), SECTIONS.sum(),
                LOCK_NANOS.sum(), PREP_NANOS.sum(), GPU_NANOS.sum(), BACK_NANOS.sum()};
    }

    /** One line on the batches since the snapshot: how many per chunk, their size,
     *  and how their time splits between the lock, the host arrays, the GPU and
     *  writing back. */
    public static String report(long[] before, long chunks) {
        long[] now = snapshot();
        long b = now[0] - before[0];
        // Per-batch averages divide by at least one, so a report with no new batches prints zeros.
        double per = Math.max(1, b);
        return String.format(Locale.ROOT,
                "GPU light: %.2f batches per chunk, %.0f entries and %.0f sections each; per batch %.2f ms waiting for the lock, %.2f ms for the host arrays, %.2f ms on the GPU, %.2f ms writing back",
                (double) b / Math.max(1, chunks), (now[1] - before[1]) / per,
                (now[2] - before[2]) / per, (now[3] - before[3]) / 1e6 / per,
                (now[4] - before[4]) / 1e6 / per, (now[5] - before[5]) / 1e6 / per,
                (now[6] - before[6]) / 1e6 / per);
    }

    private static String cost(double c) {
        return c < 0 ? "-" : String.format(Locale.ROOT, "%.0f", c);
    }

}
