/*
 * Turns one noise router into OpenCL kernels and serves chunk biome and noise requests from them.
 * prepare rejects unsupported routers with ClEmitter.Unsupported, flattens the biome source's
 * climate trees, builds the program parts and uploads the read-only tables; after that, biomes and
 * noise may be called from any thread and only queue requests for the device thread. Each pump
 * drains that queue into cached Regions (one per side × side block of chunks, whose shared kernels
 * launch once when the region is created), finishes biome readbacks and batches in order, launches
 * new batches of one region's chunks into pooled Slots, then evicts regions and shrinks the pools.
 * Per-kind Governors and deadline tasks let callers give up on slow answers, and fail or close
 * completes the outstanding requests exceptionally before device objects are released.
 */
package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.aquifer.LiquidRegions;
import dev.milemex.generatoraccelerator2.beardifier.EnhancedBeard;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.compat.gtceu.GtceuVeins;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderBiomes;
import dev.milemex.generatoraccelerator2.dfc.codegen.CellTemplate;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2RandomState;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import dev.milemex.generatoraccelerator2.gpu.GpuConfig;
import dev.milemex.generatoraccelerator2.gpu.GpuSteps;
import dev.milemex.generatoraccelerator2.gpu.GpuSurfaceJob;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.gpu.cl.ClApi;
import dev.milemex.generatoraccelerator2.gpu.codegen.ClEmitter;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceBatches;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceSpec;
import dev.milemex.generatoraccelerator2.memory.MemoryPressure;
import dev.milemex.generatoraccelerator2.mixin.gpu.BeardKernelAccessor;
import dev.milemex.generatoraccelerator2.mixin.gpu.GpuBiomeSourceInspectMixin;
import dev.milemex.generatoraccelerator2.mixin.surface.XoroshiroFactoryAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.scheduling.JvmStalls;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * GPU generation for one noise router: builds its OpenCL program, caches regions of chunks on the
 * device and answers biome and noise requests in batches. Requests come from any thread; the
 * pump runs on the device's thread.
 */
public final class GpuWorldgen implements GpuDevice.Pump {
    /**
     * pump treats FAILED as final: it fails everything still queued, submits close once and
     * returns Long.MAX_VALUE as its wait; biomes and noise refuse new requests as soon as they see
     * it. ready() reports true only for READY.
     */
    public enum State { PREPARING, READY, FAILED }

    /**
     * Process-wide counters shared by every router: NOISE_CHUNKS grows per chunk answered with a
     * noise result, BIOME_CHUNKS per biome answer built in answer, BATCHES per launched batch and
     * REGIONS per region created in region(long, int, int).
     */
    public static final LongAdder NOISE_CHUNKS = new LongAdder();
    public static final LongAdder BIOME_CHUNKS = new LongAdder();
    public static final LongAdder BATCHES = new LongAdder();
    public static final LongAdder REGIONS = new LongAdder();

    final GpuDevice device;
    final ClApi cl;
    public final String name;
    /**
     * Volatile because fail can run on any thread while biomes, noise and status read the state
     * from others; reason is volatile for the same readers.
     */
    volatile State state = State.PREPARING;
    volatile String reason = "preparing";

    // prepared inputs
    final NoiseGeneratorSettings settings;
    final RandomState randomState;
    public ClEmitter gen;
    public BlockState[] states;
    public boolean liquidRegions;
    /**
     * aqLo/aqHi and oreLo/oreHi are the two seed longs that seeds reads from the aquifer and ore
     * positional random factories; they stay zero when neither aquifers nor ore veins are on.
     * k_status receives the aquifer pair, the block and recheck-block kernels the ore pair.
     */
    long aqLo;
    long aqHi;
    long oreLo;
    long oreHi;
    // the biome source's climate trees, flattened for the biome kernel
    long[] treeBounds;        // 12 longs per node: each of the six parameters' (min, max)
    /**
     * Uploaded as the toff buffer; biomeSetup derives each value from the node's seventh parameter
     * range.
     */
    long[] treeOffset;        // per node: the squared depth offset
    int[] treeFirst;          // per node: index of its first child
    int[] treeCount;          // per node: number of children
    int[] treeLeaf;           // per node: leaf biome index, or -1
    int[] treeRoots;          // per tree: root node index, or -1 when the tree is missing
    int[] nodeTree;           // per node: owning tree
    /**
     * A deferred leaf also gets treeLeaf -1 and no biomeList entry; deferred(node) reads this
     * array and answers false whenever it is null.
     */
    int[] treeDefer;          // per node: 1 when the leaf's biome is deferred; null without regions
    public final List<Holder<Biome>> biomeList = new ArrayList<>();
    public MultiNoiseBiomeSource biomeSource;

    /**
     * Either the biome regions' trees, in region order, or the parameter list's single index tree;
     * entries may be null, and lastResults, readLastResults and setLastResults skip those.
     */
    private Climate.RTree<Holder<Biome>>[] biomeTrees;
    private BiomeSource biomeInjector;
    public String handOff = "the GPU decides the biomes";

    // the CPU decides the biomes from the GPU's climate points and searches
    private boolean handsBiomes;
    // the GPU computes the climate points for the CPU
    private boolean targetsOn;
    /**
     * Built only by the hand-off setup: leaves whose biomes share a key identifier get one number,
     * numbered from 0 in first-seen node order; non-leaf entries stay 0.
     */
    private int[] treeKey;         // per leaf: a number per distinct biome key
    /**
     * One flag per climate parameter as reported by the emitter; targetQuartParams counts the
     * false ones, so two per-column parameters leave four shipped per quart.
     */
    private boolean[] targetColumns; // per climate parameter: taken per column rather than per quart
    private int targetQuartParams; // parameters shipped per quart
    // test hooks
    public static volatile boolean testHand;
    /**
     * When set, replaces the TerraBlenderBiomes lookup in biomeSetup, mapping the parameter list
     * to biome regions; a null result means a single tree.
     */
    public static volatile Function<Climate.ParameterList<Holder<Biome>>, BiomeRegions> testRegions;
    private BiomeRegions tbRegions;
    /**
     * Indexed by flattened node id; its length is the total node count, which also picks char or
     * int storage for region quarts (32768 nodes or fewer use chars).
     */
    private Climate.RTree.Leaf<Holder<Biome>>[] leaves; // per node: its leaf, or null
    public String biomesOff;
    /**
     * A clone of the accessor's table, uploaded once as the bk buffer and passed to the corner,
     * block and recheck kernels.
     */
    float[] beardKernel;

    // noise geometry
    public int minY;
    public int height;
    public int cellWidth;
    public int cellHeight;
    /**
     * Every size derived in regionBytes, takeRegionBuffers and Slot multiplies real-valued buffers
     * by it.
     */
    int rsize; // 8 for fp64, 4 for fp32
    public double buildMs; // slowest program part
    public int sourceChars;
    // fp32 with the cells in doubt rechecked in fp64; certifiedOff names why not
    public boolean certified;
    public String certifiedOff;

    public BiomeSource biomeInjector() { return biomeInjector; }
    public Climate.RTree.Leaf<Holder<Biome>> leaf(int node) { return leaves[node]; }
    public int treeOf(int node) { return nodeTree[node]; }
    /**
     * Only nodes of trees built with biome regions can be deferred; without regions treeDefer is
     * null and every node reads as not deferred.
     */
    public boolean deferred(int node) { return treeDefer != null && treeDefer[node] != 0; }
    public boolean biomeRegions() { return tbRegions != null; }

    /** This thread's last found leaf per tree. */
    @SuppressWarnings("unchecked")
    public Climate.RTree.Leaf<Holder<Biome>>[] lastResults() {
        // Entries for null trees stay null in the new array.
        Climate.RTree.Leaf<Holder<Biome>>[] last = new Climate.RTree.Leaf[biomeTrees.length];
        readLastResults(last);
        return last;
    }

    /** Fills a reused array with this thread's last found leaf per tree. */
    public void readLastResults(Climate.RTree.Leaf<Holder<Biome>>[] last) {
        // last must have at least one slot per tree; slots of null trees are left untouched, which
        // lets one array be reused across calls.
        for (int t = 0; t < biomeTrees.length; t++) {
            if (biomeTrees[t] != null) last[t] = biomeTrees[t].lastResult.get();
        }
    }

    /** Sets this thread's last found leaf per tree. */
    public void setLastResults(Climate.RTree.Leaf<Holder<Biome>>[] last) {
        // Pairs with readLastResults: a caller can save this thread's cached leaves, run other
        // lookups, then put them back.
        for (int t = 0; t < biomeTrees.length; t++) {
            if (biomeTrees[t] != null) biomeTrees[t].lastResult.set(last[t]);
        }
    }

    /** The CPU's biome lookup, through the biome regions when there are any. */
    public Holder<Biome> findBiome(Climate.TargetPoint target, int x, int y, int z) {
        // With biome regions the block coordinates choose the region's tree; without them the
        // multi-noise source does a plain lookup and the coordinates are unused.
        return tbRegions != null ? tbRegions.find(target, x, y, z) : biomeSource.getNoiseBiome(target);
    }
    /**
     * With regions the climate point is sampled here first, so both overloads reach the same
     * regions lookup.
     */
    public Holder<Biome> findBiome(int x, int y, int z, Climate.Sampler sampler) {
        return tbRegions != null ? tbRegions.find(sampler.sample(x, y, z), x, y, z)
                : biomeSource.getNoiseBiome(x, y, z, sampler);
    }

    // extra OpenCL build options
    public String buildDefines = System.getProperty("generatoraccelerator2.gpu.buildDefines", "").isEmpty()
            ? "" : " " + System.getProperty("generatoraccelerator2.gpu.buildDefines");
    /**
     * Example: 4-block-wide and 8-block-tall cells over 384 blocks give 4 × 4 × 48 = 768 cells per
     * chunk; certified slots size their flag buffer and recheck list from it, and CERT_CELLS adds
     * it per chunk.
     */
    int cellsPerChunk3d;
    // host time per kind of work (ns)
    public static final LongAdder[] HOST_NS = {
            new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder(),
            new LongAdder() }; // 0 batch launch, 1 batch finish, 2 region finish, 3 region launch, 4 region buffers
    /**
     * CERT_CELLS adds every cell of each certified batch, RECHECKED_CELLS the flagged count read
     * back from the slot's counter buffer and RECHECKED_CORNERS the corner count beside it, so
     * their ratio gives the recheck rate.
     */
    public static final LongAdder CERT_CELLS = new LongAdder();
    public static final LongAdder RECHECKED_CELLS = new LongAdder();
    public static final LongAdder RECHECKED_CORNERS = new LongAdder();
    /**
     * One counter per recheck reason known to the emitter, filled in finishBatch from the counter
     * buffer's ints that follow the first two.
     */
    public static final LongAdder[] RECHECK_REASONS =
            Stream.generate(LongAdder::new)
                    .limit(ClEmitter.RECHECK_REASONS.length).toArray(LongAdder[]::new);
    /**
     * Counts certified batches whose flagged cells exceeded the recheck list; each such batch is
     * answered null so the CPU builds its chunks.
     */
    public static final LongAdder RECHECK_OVERFLOWS = new LongAdder();
    // latencies: region launch -> biome readback, request queued -> batch launch,
    // batch launch -> batch finished
    public static final Lat REGION_LAT = new Lat();
    public static final Lat QUEUE_LAT = new Lat();
    public static final Lat BATCH_LAT = new Lat();
    /**
     * Sum of chunks over all batches; divided by BATCHES it gives the mean batch size.
     */
    public static final LongAdder BATCH_CHUNKS = new LongAdder();


    // one program per built part
    long[] programs = new long[0];
    /**
     * putIfAbsent keeps the first part that lists a kernel, which matters for k_nonce since
     * parts() adds it to every part.
     */
    private final Map<String, Integer> kernelPart = new HashMap<>(); // kernel name -> part
    /**
     * Non-null only while the surface part waits to be taken; prepare drops it when nothing is
     * deferred, and prepareSurface drops it afterwards on every path.
     */
    private ProgramCache.Parts building;
    private int surfacePart = -1;         // index of the deferred surface part, or -1
    private double surfaceReadyMs;        // when the surface part was ready (for status)
    /**
     * A kernel handle stays 0 when it is not created: the fp64 corner and block kernels under
     * certified fp32, k_c2flags without flooded column flags, the climate and biome kernels
     * without biome work; close releases only nonzero handles.
     */
    long kFlat, kHoist, kCorner;
    long kBHoist, kSurface, kSurfaceIn, kStatus, kLevels, kClimate, kBiome;
    long kCornerPc, kBlock, kPack, kHeights, kTerrain, kC2Flags;
    /** Chunks handed to the CPU because of their flooded 2D column flags. */
    public static final LongAdder C2D_CPU = new LongAdder();
    long kCorner32, kCorner32Pc, kBlock32, kZero;
    long kRecheckMark, kRecheckCorners, kRecheckBlocks;
    long perm, od, oi, of;
    // read-only device tables: the climate trees and the beard kernel
    long tb, toff, tfirst, tcount, tleaf, troot;
    long tdefer, tkey, bk;

    // cached regions; each covers a side x side block of chunks
    public final int side = Integer.getInteger("generatoraccelerator2.gpu.region", 16);
    /**
     * Starts at 16 and is replaced at the end of prepare from the device memory budget and the
     * heap; evict keeps the cache at or under it when it can.
     */
    private int maxRegions = 16;
    // VRAM budget cap on devices that share host memory
    private static final long UNIFIED_BUDGET = 512 << 20;

    // pump-only state
    private final ConcurrentLinkedQueue<Object> incoming = new ConcurrentLinkedQueue<>();
    /**
     * A linked map: getAndMoveToLast on each use keeps the most recently used region last, so
     * evict's walk from the front meets the least recently used first.
     */
    private final Long2ObjectLinkedOpenHashMap<Region> regions = new Long2ObjectLinkedOpenHashMap<>(32);
    /**
     * Counter for choosing region queues in turn; floorMod keeps the index valid after the int
     * wraps.
     */
    private int regionTurn;
    /**
     * Noise requests whose region exists but which no batch has taken yet, in arrival order.
     */
    private final ArrayDeque<NoiseReq> pending = new ArrayDeque<>();
    /**
     * Batches in launch order; pump finishes them only from the head, so a finished batch behind
     * an unfinished one waits and answers leave in launch order.
     */
    private final ArrayDeque<Batch> inflight = new ArrayDeque<>();
    /**
     * Idle slots only; slotCount counts every slot created, idle or in flight, and takeSlot
     * creates no more once it reaches SLOTS.
     */
    private final ArrayDeque<Slot> slots = new ArrayDeque<>();
    private int slotCount;
    /**
     * Regions whose biome readbacks are in flight; pump polls each one's read event and calls
     * finishRegion once it completes.
     */
    private final List<Region> reading = new ArrayList<>(); // biome readbacks in flight
    volatile boolean closed;
    /**
     * Makes the FAILED path in pump submit close once even though pump keeps being called.
     */
    private boolean closeQueued;

    /**
     * Set by the caller before prepare; when non-null, prepare derives pickerIntervals from it for
     * the emitter.
     */
    public Aquifer.FluidPicker fluidPicker;
    private List<int[]> pickerIntervals;
    /**
     * Also sets the emitter's fluidLava flag; with lava as the default fluid, block ids 2 and 3
     * hold the same state.
     */
    private boolean fluidLava;            // the default fluid is lava
    /**
     * When set before prepare, the noise settings are clamped to these heights, which changes
     * minY, height and every buffer size derived from them.
     */
    public LevelHeightAccessor levelHeights; // clamps the noise settings when set

    private record BiomeReq(ChunkPos pos, CompletableFuture<BiomeResult> future) {}

    /**
     * since is System.nanoTime at submission; pumpUnchecked ages requests by it to decide when to
     * launch, and QUEUE_LAT measures from it.
     */
    private record NoiseReq(ChunkPos pos, Beard beard, CompletableFuture<NoiseResult> future, long since) {}

    GpuWorldgen(GpuDevice device, String name, NoiseGeneratorSettings settings, RandomState randomState) {
        this.device = device;
        this.cl = device.cl;
        this.name = name;
        this.settings = settings;
        this.randomState = randomState;
        // Two governors with the same pause: one for block and surface answers, counted through
        // timed, and one for biome answers, counted through timedBiomes; each pauses its own kind
        // of work independently.
        this.governor = new Governor(name, PAUSE_NS);
        this.biomeGovernor = new Governor(name, "biome answers", "biomes", PAUSE_NS);
    }

    public State state() { return state; }

    public String reason() { return reason; }

    public boolean closed() { return closed; }

    /** Turns GPU generation off for this router; only the first reason is kept. */
    void fail(String why) {
        // Waking the device lets the next pump see FAILED, fail every outstanding request and
        // queue close on the device thread.
        if (state != State.FAILED) {
            reason = why;
            state = State.FAILED;
            GpuDevice.LOGGER.warn("off for {}: {}", name, why);
            device.wake();
        }
    }

    /**
     * Derive the host-side inputs and programs; any unsupported shape throws
     * Unsupported and this router stays on the CPU.
     */
    void prepare(BiomeSource source) {
        // The router's compiled density functions; a null set means the compiler did not take this
        // router, and the Unsupported thrown keeps it on the CPU.
        ProgramSet set = ((Ga2RandomState) randomState).ga2$programs();
        if (set == null) {
            throw new ClEmitter.Unsupported("GA2's density function compiler did not compile this router");
        }
        if (set.column() == null) {
            throw new ClEmitter.Unsupported("the router has no interpolated functions");
        }
        // Any stateful marker, in the column program or in any cell template, rejects the router
        // before any device object is created.
        if (!set.column().statefulMarkers.isEmpty()) {
            throw new ClEmitter.Unsupported(
                    "the router keeps per-chunk state (" + set.column().statefulMarkers.size() + " stateful markers)");
        }
        for (CellTemplate cell : set.cells()) {
            if (!cell.statefulMarkers.isEmpty()) {
                throw new ClEmitter.Unsupported("the router keeps per-chunk state in its cell functions");
            }
        }

        // Clamping happens only with levelHeights set; the cell sizes, minY and height taken here
        // drive every grid size computed later.
        NoiseSettings ns = levelHeights != null ? settings.noiseSettings().clampToHeightAccessor(levelHeights)
                : settings.noiseSettings();
        cellWidth = ns.getCellWidth();
        cellHeight = ns.getCellHeight();
        minY = ns.minY();
        height = ns.height();
        // Example: 4 × 8 cells over -64..320 pass, since 16 % 4, 384 % 16, 384 % 8 and -64 % 16
        // are all 0; a cell width of 3 or a height of 380 is refused.
        if (height <= 0 || 16 % cellWidth != 0 || height % 16 != 0 || height % cellHeight != 0 || minY % 16 != 0) {
            throw new ClEmitter.Unsupported("noise settings with cells of " + cellWidth + "x" + cellHeight
                    + " over " + minY + ".." + (minY + height));
        }

        boolean aquifers = settings.isAquifersEnabled();
        // Ore veins count as off when GtceuVeins reports the veins removed, so veins alone then
        // don't require the ore seeds.
        boolean veins = settings.oreVeinsEnabled() && !GtceuVeins.removesVeins();
        if (aquifers || veins) {
            // seeds throws Unsupported for any factory that is not exactly the Xoroshiro one, so a
            // legacy random source rejects the router only when aquifers or veins are on.
            long[] aq = seeds(randomState.aquiferRandom());
            long[] ore = seeds(randomState.oreRandom());
            aqLo = aq[0]; aqHi = aq[1];
            oreLo = ore[0]; oreHi = ore[1];
        }
        BlockState fluid = settings.defaultFluid();
        // Only water or lava is accepted as an aquifer's default fluid; any other state rejects
        // the router.
        if (aquifers && fluid != Blocks.WATER.defaultBlockState() && fluid != Blocks.LAVA.defaultBlockState()) {
            throw new ClEmitter.Unsupported("an aquifer with " + fluid + " as the default fluid");
        }

        // Runs before the aquifer hook check below and the noise hook check further down read
        // their answers.
        GpuSteps.decideHooks();
        if (aquifers && !MixinTargets.aquiferVanilla()) {
            throw new ClEmitter.Unsupported("other mods change the aquifer " + MixinTargets.aquiferChanges());
        }
        // Liquid regions need aquifers as well as an active, usable LiquidRegions; the flag adds a
        // liquid table to each slot and one argument to the block kernels.
        liquidRegions = aquifers && LiquidRegions.active() && LiquidRegions.usable();

        // block ids: air, default block, default fluid, lava, then the ore vein blocks
        fluidLava = fluid == Blocks.LAVA.defaultBlockState();
        // With water as the default fluid, id 2 is water and id 3 lava; with lava as the default
        // fluid, ids 2 and 3 are the same state, which canonicalIds then maps from 3 to 2.
        states = new BlockState[] { Blocks.AIR.defaultBlockState(), settings.defaultBlock(), fluid,
                Blocks.LAVA.defaultBlockState(),
                Blocks.COPPER_ORE.defaultBlockState(),
                Blocks.RAW_COPPER_BLOCK.defaultBlockState(),
                Blocks.GRANITE.defaultBlockState(),
                Blocks.DEEPSLATE_IRON_ORE.defaultBlockState(), Blocks.RAW_IRON_BLOCK.defaultBlockState(), Blocks.TUFF.defaultBlockState() };
        // bit masks over the block ids for the heightmaps and the fluids
        int motion = 0, nonAir = 0, fluids = 0;
        // Bit id of each mask is set when block id passes the test, so the ten ids fit in an int;
        // a fluid at id 2, for example, adds 1 << 2 = 4 to fluids.
        for (int id = 0; id < states.length; id++) {
            BlockState s = states[id];
            if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(s)) motion |= 1 << id;
            if (Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(s)) nonAir |= 1 << id;
            if (!s.getFluidState().isEmpty()) fluids |= 1 << id;
        }
        // Checked after the masks are built, so an air default block never reaches the emitter.
        if (states[1].isAir()) {
            throw new ClEmitter.Unsupported("the default block is air");
        }
        // Null when there is no picker; the emitter receives whatever this holds.
        pickerIntervals = fluidPicker == null ? null
                : PickerShape.of(fluidPicker, minY, height, settings.seaLevel(), states, aquifers);

        // clone() gives this router its own array, so the upload below can't see later changes to
        // the accessor's table.
        beardKernel = BeardKernelAccessor.ga2$beardKernel().clone();

        // The full GPU biome setup is tried first; if it refuses, the hand-off setup is tried
        // unless switched off. handsBiomes is true only when the hand-off setup succeeds, and
        // biomesOff keeps the first refusal for status.
        biomesOff = biomeSetup(source, false);
        if (biomesOff != null) {
            handOff = BiomeHand.ENABLED ? biomeSetup(source, true)
                    : "off (-Dgeneratoraccelerator2.gpu.handBiomes=false)";
            handsBiomes = handOff == null;
        }
        // Climate points are shipped when the GPU decides biomes under an injector or when it
        // hands biomes to the CPU.
        targetsOn = (biomesOff == null && biomeInjector != null) || handsBiomes;

        String noiseOff = GpuSteps.noiseHooksOff();
        // With no noise hooks and no biome work there is nothing for the device, so the router is
        // rejected before any program is built.
        if (noiseOff != null && biomesOff != null && !handsBiomes) {
            throw new ClEmitter.Unsupported("nothing for the GPU to do: " + noiseOff
                    + ", and the biomes are decided on the CPU (" + biomesOff + ")");
        }
        // Only when the GPU doesn't decide the biomes: after a hand-off setup its identity map is
        // extended, so tree leaf indices keep their numbers; otherwise the list starts empty,
        // since a refused setup returns before adding any biome. Holders are matched by identity,
        // so two equal but distinct holders get two indices.
        if (biomesOff != null && source != null) {
            // the source's possible biomes join the list, indexed by identity
            Map<Holder<Biome>, Integer> index = handsBiomes ? biomeIndex : new IdentityHashMap<>();
            for (Holder<Biome> h : source.possibleBiomes()) {
                if (index.putIfAbsent(h, biomeList.size()) == null) {
                    biomeList.add(h);
                }
            }
            biomeIndex = index;
        }

        // The first reason that applies is kept in surfaceOff; surfaceSpec stays null on every
        // path except a successful constructor call.
        if (!SURFACE) {
            surfaceOff = "off (-Dgeneratoraccelerator2.gpu.surface=false)";
        } else if (biomeList.isEmpty()) {
            surfaceOff = "no biomes known (biome source "
                    + (source == null ? "unknown" : Names.mojangName(source.getClass())) + ")";
        } else if (!aquifers) {
            surfaceOff = "no aquifers (no surface levels on the GPU)";
        } else if (surfaceGenerator == null) {
            surfaceOff = "no generator";
        } else if ((surfaceOff = GpuSurfaceJob.disallowed()) == null) {
            try {
                surfaceSpec = new SurfaceSpec(
                        surfaceGenerator, settings, randomState, Arrays.asList(states),
                        biomeList, worldSeed, minY, height, levelHeights);
                surfaceOff = null;
            } catch (SurfaceSpec.Unsupported e) {
                surfaceOff = e.getMessage();
            }
        }

        // the cells compute final density plus the beard
        Node finalDensity = set.routerRoots().get("final_density");
        // Each cell evaluates final density plus the beardifier; the sum node reuses final
        // density's range as its own.
        if (finalDensity == null) {
            throw new ClEmitter.Unsupported("the router has no final density");
        }
        Node beard = new Node.Beardifier(DensityFunctions.BeardifierMarker.INSTANCE, 0.0, 0.0);
        Node cellRoot = new Node.Ap2(Node.Ap2Type.ADD, finalDensity, beard, finalDensity.min(), finalDensity.max());

        // certified fp32 when the config asks for it and the emitter can certify the router,
        // otherwise fp64
        ClEmitter g = null;
        String src = null;
        // Certification is tried first when the config asks for it; a router the emitter can't
        // certify throws from source(), its message goes to certifiedOff and a fresh fp64 emitter
        // is built below.
        if (GpuConfig.certified()) {
            g = emitter(set, cellRoot, aquifers, veins, motion, nonAir, fluids);
            g.certify = true;
            try {
                src = g.source();
                certified = true;
            } catch (ClEmitter.Unsupported e) {
                certifiedOff = e.getMessage();
                g = null;
            }
        } else {
            certifiedOff = "precision fp64 in the config";
        }
        // Reached for fp64 by config and after a failed certification; an Unsupported from this
        // emitter ends prepare.
        if (g == null) {
            g = emitter(set, cellRoot, aquifers, veins, motion, nonAir, fluids);
            src = g.source();
        }
        gen = g;
        sourceChars = src.length();

        // Example: if the emitter reports two parameters per column, targetQuartParams becomes 4,
        // and target() reads those four per quart after the chunk's 96 per-column ints.
        if (g.biomeTargets) {
            targetColumns = g.climateColumns();
            targetQuartParams = 0;
            for (boolean c : targetColumns) targetQuartParams += c ? 0 : 1;
        }

        // -Dgeneratoraccelerator2.gpu.dumpSource=<dir> writes the program source there
        String dump = System.getProperty("generatoraccelerator2.gpu.dumpSource");
        // The file is named by the source's hash code in hex, so identical sources overwrite one
        // file; an IOException is swallowed.
        if (dump != null) {
            try {
                Path dir = Path.of(dump);
                Files.createDirectories(dir);
                Files.writeString(dir.resolve(Integer.toHexString(src.hashCode()) + ".cl"), src);
            } catch (IOException e) {
                // the dump is optional
            }
        }

        rsize = g.prec == ClEmitter.Prec.F64 ? 8 : 4;
        // per is cells along a chunk side: 16 / 4 = 4 for 4-block cells.
        int per = 16 / cellWidth;
        cellsPerChunk3d = per * per * (height / cellHeight);
        StringBuilder log = new StringBuilder();
        // With part building off, every kernel goes into a single part and the whole source is
        // built once.
        List<List<String>> parts = buildParts
                ? parts(ProgramParts.names(src)) : List.of(ProgramParts.names(src));
        List<String> partSources = new ArrayList<>(parts.size());
        // A single part builds the full source; with several parts each builds the source trimmed
        // to its own kernels.
        for (List<String> p : parts) partSources.add(parts.size() == 1 ? src : ProgramParts.only(src, p));
        // ProgramCache.start receives every part's source and the shared build options; take(i)
        // below yields part i's program handle and adds to log.
        building = ProgramCache.start(device, partSources,
                "-cl-std=CL1.2 -cl-fp32-correctly-rounded-divide-sqrt" + buildDefines);
        programs = new long[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            for (String k : parts.get(i)) kernelPart.putIfAbsent(k, i);
            // in a multi-part build the surface part is taken later, by prepareSurface
            if (surfaceSpec != null && parts.size() > 1 && parts.get(i).containsAll(SURFACE_KERNELS)) {
                // The surface part is left for prepareSurface only in a multi-part build with a
                // surface spec and all four surface kernels in that part; its programs slot stays
                // 0 until then.
                surfacePart = i;
                surfaceOff = "building its program";
            } else {
                programs[i] = building.take(i, log);
            }
        }
        // buildMs is the slowest part's ready time, the deferred surface part included.
        buildMs = Arrays.stream(building.readyMs).max().orElse(0);
        if (surfacePart < 0) {
            building = null;
        }
        // kernel() throws IllegalStateException when no built part holds the name, which ends
        // prepare; kernels of the deferred surface part are not created here.
        kFlat = kernel("k_flat");
        kHoist = kernel("k_hoist");
        // Certified routers never create the fp64 corner and block kernels; their handles stay 0
        // and launchCertified uses the fp32 set.
        kCorner = certified ? 0 : kernel("k_corner");
        kBHoist = kernel("k_bhoist");
        kSurface = kernel("k_surface");
        kSurfaceIn = kernel("k_surface_in");
        kStatus = kernel("k_status");
        kLevels = kernel("k_levels");
        if (g.c2dKind == ClEmitter.C2d.FLOODED) kC2Flags = kernel("k_c2flags");
        // The climate and biome kernels exist only when the GPU decides or hands off the biomes.
        kClimate = biomeKernels() ? kernel("k_climate") : 0;
        kBiome = biomeKernels() ? kernel("k_biome") : 0;
        kCornerPc = certified ? 0 : kernel("k_corner_pc");
        kBlock = certified ? 0 : kernel("k_block");
        kPack = kernel("k_pack");
        kHeights = kernel("k_heights");
        kTerrain = kernel("k_terrain");
        if (certified) {
            kCorner32 = kernel("k_corner32");
            kCorner32Pc = kernel("k_corner32_pc");
            kBlock32 = kernel("k_block32");
            kZero = kernel("k_zero");
            kRecheckMark = kernel("k_recheck_mark");
            kRecheckCorners = kernel("k_recheck_corners");
            kRecheckBlocks = kernel("k_recheck_blocks");
        }

        // data the emitted source reads from buffers
        long ro = 4L; // CL_MEM_READ_ONLY
        // perm, od, oi and of are uploaded once from the emitter's tables of the same names and
        // passed as the first four arguments of every region kernel by common.
        perm = cl.createBuffer(device.context, ro, bytes(g.permTable()));
        od = cl.createBuffer(device.context, ro, doubles(g.od));
        oi = cl.createBuffer(device.context, ro, ints(g.oi));
        of = cl.createBuffer(device.context, ro, floats(g.of));
        // Without climate trees each table falls back to a small zero array (two longs or four
        // ints, 16 bytes), so every handle exists and close releases them all the same way.
        tb = cl.createBuffer(device.context, ro, longs(treeBounds != null ? treeBounds : new long[2]));
        toff = cl.createBuffer(device.context, ro, longs(treeOffset != null ? treeOffset : new long[2]));
        tfirst = cl.createBuffer(device.context, ro, ints(treeFirst != null ? treeFirst : new int[4]));
        tcount = cl.createBuffer(device.context, ro, ints(treeCount != null ? treeCount : new int[4]));
        tleaf = cl.createBuffer(device.context, ro, ints(treeLeaf != null ? treeLeaf : new int[4]));
        troot = cl.createBuffer(device.context, ro, ints(treeRoots != null ? treeRoots : new int[4]));
        tdefer = cl.createBuffer(device.context, ro, ints(treeDefer != null ? treeDefer : new int[4]));
        tkey = cl.createBuffer(device.context, ro, ints(treeKey != null ? treeKey : new int[4]));
        bk = cl.createBuffer(device.context, ro, floats(beardKernel));

        // other mods' noises must match the CPU bit for bit on this device
        checkExterns(g);

        // Built here only when the surface part came with the rest; otherwise prepareSurface
        // builds it later. The program is the one of whichever part holds k_sbuild.
        if (surfaceSpec != null && surfacePart < 0) {
            surfaces = new SurfaceBatches(cl, device.context, device.queue, device.hostQueue,
                    programs[kernelPart.get("k_sbuild")], surfaceSpec, height,
                    perm, od, oi, of, device::wake);
            surfaces.spin = debugSpin();
        }

        // the region cap: by the device memory budget, and for biome routers by the heap too
        // (at most 1/128th of it per region's host arrays, at least 16 regions)
        long budget = (long) (device.info.globalMemory() * GpuConfig.vramShare());
        // Example: a 16 GiB device with a VRAM share of 0.5 gives 8 GiB, but a device sharing host
        // memory is held to 512 << 20 bytes, which is 512 MiB.
        if (device.info.hostUnifiedMemory()) {
            budget = Math.min(budget, UNIFIED_BUDGET);
        }
        long heapRegions = Long.MAX_VALUE;
        if (biomeKernels()) {
            // Example: side 16 and height 384 give 256 chunks × 16 × 96 = 393,216 quarts, 786,432
            // bytes as chars; a 4 GiB heap divided by 128 and by that leaves room for about 42
            // regions, and never fewer than 16.
            long heapPerRegion = (long) side * side * 16L * (height / 4) * (leaves.length <= 32768 ? 2 : 4);
            if (tbRegions != null) heapPerRegion += (long) side * side * 16L * (height / 4) * 4L;
            if (targetsOn) heapPerRegion += targetInts() * 4L;
            if (handsBiomes) heapPerRegion += (long) side * side * 16L * (height / 4) * 4L * 4L;
            heapRegions = Math.max(16, Runtime.getRuntime().maxMemory() / 128 / Math.max(1, heapPerRegion));
        }
        // The cap is the smallest of 256, the heap limit and the device budget divided by one
        // region's bytes, but never below 4.
        maxRegions = (int) Math.max(4, Math.min(Math.min(256, heapRegions), budget / Math.max(1, regionBytes())));
    }

    public boolean buildParts = Boolean.parseBoolean(System.getProperty("generatoraccelerator2.gpu.buildParts", "true"));

    static final List<String> SURFACE_KERNELS = List.of("k_sunpack", "k_sbuild", "k_spack", "k_sheights");

    // kernels built as their own program parts, one list per part
    private static final List<List<String>> NAMED_PARTS = List.of(
            List.of("k_corner", "k_corner_pc", "k_block", "k_corner32", "k_corner32_pc", "k_block32"),
            List.of("k_recheck_mark", "k_recheck_corners", "k_recheck_blocks"),
            List.of("k_climate", "k_biome"),
            SURFACE_KERNELS);

    /** Splits the kernels into program parts: the rest first, then each named part present.
     * k_nonce, when present, joins every part. */
    public static List<List<String>> parts(List<String> kernels) {
        // Example: kernels k_flat, k_corner, k_climate, k_nonce, k_biome give parts [k_flat,
        // k_nonce], [k_corner, k_nonce], [k_climate, k_biome, k_nonce]; named kernels keep their
        // NAMED_PARTS order.
        List<List<String>> out = new ArrayList<>();
        List<String> rest = new ArrayList<>(kernels);
        for (List<String> named : NAMED_PARTS) {
            List<String> part = new ArrayList<>();
            for (String k : named) if (rest.remove(k)) part.add(k);
            if (!part.isEmpty()) out.add(part);
        }
        // The leftover kernels always become part 0, even when none are left.
        out.add(0, rest);
        if (rest.contains("k_nonce")) {
            for (List<String> p : out.subList(1, out.size())) p.add("k_nonce");
        }
        return out;
    }

    private long kernel(String name) {
        // Creates a fresh kernel object on the part's program; a part whose program is still 0,
        // such as the deferred surface part, counts as not built.
        Integer part = kernelPart.get(name);
        if (part == null || programs[part] == 0) throw new IllegalStateException("no built part has kernel " + name);
        return cl.createKernel(programs[part], name);
    }

    /** Takes the deferred surface program once it is built and installs the surface batches on
     * the device's thread. */
    public void prepareSurface() {
        // Returns at once when nothing was deferred or the part was already taken.
        if (surfacePart < 0 || building == null) return;
        ProgramCache.Parts b = building;
        try {
            // Takes the program and builds the surface batches on the calling thread; only the
            // publish step runs on the device thread.
            long prog = b.take(surfacePart, new StringBuilder());
            surfaceReadyMs = b.readyMs[surfacePart];
            SurfaceBatches s = new SurfaceBatches(cl, device.context, device.queue, device.hostQueue,
                    prog, surfaceSpec, height, perm, od, oi, of, device::wake);
            s.spin = debugSpin();
            // programs[] and surfaces belong to the device's thread, so publish there and wait
            CompletableFuture<Void> published = new CompletableFuture<>();
            // If the router failed or closed meanwhile, the new batches and program are released
            // instead of installed; building is cleared on the device thread either way, and the
            // caller blocks on published until then.
            device.submit(() -> {
                if (state == State.FAILED || closed()) {
                    s.close();
                    cl.releaseProgram(prog);
                } else {
                    programs[surfacePart] = prog;
                    surfaces = s;
                    surfaceOff = null;
                    GpuDevice.LOGGER.info("{}: surface program ready {} s after the build started ({}) -> surface on GPU",
                            name, String.format(Locale.ROOT, "%.1f", surfaceReadyMs / 1000.0), b.how[surfacePart]);
                }
                building = null;
                published.complete(null);
            });
            published.join();
        } catch (Throwable e) {
            if (!closed()) GpuDevice.LOGGER.warn("surface program for {} failed -> surface on CPU", name, e);
            surfaceOff = "its program failed: " + e;
            building = null;
        }
    }

    /** Compares every extern sampler on the device against the CPU at random points (half near
     * the origin, half far out, every fourth point integral); any difference makes the router
     * unsupported. */
    private void checkExterns(ClEmitter g) {
        for (Map.Entry<Integer, int[]> e : g.externOffsets.entrySet()) {
            // Each extern sampler is tested separately with 2048 points from a Random seeded by
            // its index, so every run uses the same points.
            int index = e.getKey();
            int n = 2048;
            int[] off = e.getValue();
            Random r = new Random(6649972L + index);
            double[] xyz = new double[n * 3];
            for (int i = 0; i < n; i++) {
                // Points 0..1023 lie within ±4096 blocks horizontally and 1024..2047 within
                // ±3×10^7; y stays within ±512. Every fourth point is floored on all three axes to
                // cover integral inputs.
                double span = i < n / 2 ? 4096 : 3.0E7;
                xyz[i * 3] = (r.nextDouble() * 2 - 1) * span;
                xyz[i * 3 + 1] = (r.nextDouble() * 2 - 1) * 512;
                xyz[i * 3 + 2] = (r.nextDouble() * 2 - 1) * span;
                if ((i & 3) == 0) for (int a = 0; a < 3; a++) xyz[i * 3 + a] = Math.floor(xyz[i * 3 + a]);
            }
            ExternSamplers.GpuForm form = ExternSamplers.gpu(index);
            // The litho cellular form returns doubles (8 bytes each) and is compared as is; other
            // forms return floats, so the CPU value is rounded to float before comparing.
            boolean wide = form.kind() == ExternSamplers.GpuForm.LITHO_CELLULAR;
            int size = wide ? 8 : 4;
            long k = kernel(wide ? "k_litho_cellular_test" : "k_fnl_cellular_test");
            // The input buffer is read-only on the device; the output holds one value per point.
            long in = cl.createBuffer(device.context, 4L, doubles(xyz));
            long out = cl.createBuffer(device.context, 2L, (long) n * size);
            try {
                cl.argMem(k, 0, oi);
                cl.argMem(k, 1, of);
                cl.argInt(k, 2, off[0]);
                cl.argInt(k, 3, off[1]);
                cl.argInt(k, 4, off[2]);
                cl.argMem(k, 5, in);
                cl.argInt(k, 6, n);
                cl.argMem(k, 7, out);
                // n work-items in groups of 64; the blocking read fills b before any comparison.
                cl.releaseEvent(cl.launch(device.queue, k, n, 64));
                ByteBuffer b = ByteBuffer.allocateDirect(n * size).order(ByteOrder.nativeOrder());
                cl.releaseEvent(cl.read(device.queue, out, true, 0, b));
                for (int i = 0; i < n; i++) {
                    double sampled = ExternSamplers.sample(index, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]);
                    double want = wide ? sampled : (float) sampled;
                    double got = wide ? b.getDouble(i * 8) : b.getFloat(i * 4);
                    // Comparing raw bits counts -0.0 against 0.0 and any NaN mismatch as a
                    // difference; the first difference throws Unsupported naming the point and
                    // both values.
                    if (Double.doubleToRawLongBits(want) != Double.doubleToRawLongBits(got)) {
                        throw new ClEmitter.Unsupported("another mod's noise (extern " + index + ")"
                                + " differs on this GPU at " + xyz[i * 3] + ", " + xyz[i * 3 + 1]
                                + ", " + xyz[i * 3 + 2] + ": " + want + " vs " + got);
                    }
                }
            } finally {
                // Released in finally, so a throwing comparison still frees the test kernel and
                // both buffers.
                cl.releaseKernel(k);
                cl.releaseMem(in);
                cl.releaseMem(out);
            }
        }
    }

    /** Maps each id whose state repeats an earlier id's to that earlier id; null when every
     * state is distinct. */
    static int[] canonicalIds(BlockState[] states) {
        // Example: states air, stone, lava, lava, … give canon 0, 1, 2, 2, 4, …: id 3 maps to 2
        // and every other id to itself. The scan compares states by reference and stops at the
        // first earlier equal one.
        int[] canon = null;
        for (int id = 0; id < states.length; id++) {
            int j = 0;
            while (j < id && states[j] != states[id]) j++;
            if (j < id) {
                if (canon == null) {
                    canon = new int[states.length];
                    for (int k = 0; k < canon.length; k++) canon[k] = k;
                }
                canon[id] = j;
            }
        }
        return canon;
    }

    private ClEmitter emitter(ProgramSet set, Node cellRoot, boolean aquifers, boolean veins,
                              int motion, int nonAir, int fluids) {
        // the surface's noises follow the router's
        List<NoiseSpec> specs = set.specs();
        // The surface's noise specs are appended after the router's and specBase records where
        // they start; this runs on each call, so a second emitter gets the same base.
        SurfaceSpec sf = surfaceSpec;
        if (sf != null) {
            specs = new ArrayList<>(specs);
            sf.specBase = specs.size();
            specs.addAll(sf.noiseSpecs);
        }
        // Every emitter starts in fp64; prepare sets certify afterwards for the certified try.
        ClEmitter g = new ClEmitter(ClEmitter.Prec.F64, true, specs, set.blendedSpecs(),
                set.column().rootMarkers, cellRoot, set.routerRoots(),
                cellWidth, cellHeight, minY, height, settings.seaLevel());
        // The flags below copy prepare's decisions, so biomes, surfaces, liquid regions and picker
        // intervals must be settled before emitter is called.
        g.surfaceTop = SurfaceLevels.Top.of(randomState.router().preliminarySurfaceLevel());
        if (sf != null) {
            // The surface source is appended through extra, built from the emitter's own common
            // arguments and init code.
            g.extra = e -> sf.source(e.commonArgs(), "", e.commonInit(), 32);
        }
        g.aquifers = aquifers;
        g.liquidRegions = liquidRegions;
        g.veins = veins;
        g.pickerIntervals = pickerIntervals;
        g.fluidLava = fluidLava;
        // Null when all ten states differ.
        g.canonicalIds = canonicalIds(states);
        g.biomes = biomeKernels();
        g.biomeRegions = biomeKernels() && tbRegions != null;
        g.biomeTargets = targetsOn;
        g.biomeHand = handsBiomes;
        g.motionMask = motion;
        g.nonAirMask = nonAir;
        g.fluidMask = fluids;
        return g;
    }

    /** Why the GPU can't take the biomes of this source, or null after setting up its climate
     * trees. With hand set, the GPU only supplies the climate points and searches to the CPU. */
    private String biomeSetup(BiomeSource source, boolean hand) {
        // The checks run in order and the first refusal is returned; nothing is written to the
        // fields before the flattening step.
        if (!GpuConfig.biomes()) {
            return "off in the config";
        }
        if (!hand && testHand) {
            return "the test hands the GPU's answers to the CPU's lookups";
        }
        BiomeSource current = source;
        BiomeSource injector = null;
        // An injector recognised by LithostitchedGpuBiomes is unwrapped to its multi-noise base.
        // In full mode its hooks are probed with one of the base's biomes and the injector is kept
        // so its extra biomes join the list; in hand mode it is only unwrapped.
        if (LithostitchedGpuBiomes.isInjector(current)) {
            MultiNoiseBiomeSource base = LithostitchedGpuBiomes.base(current);
            if (base == null) {
                return "Lithostitched's biome injectors over a biome source other than vanilla's multi-noise source";
            }
            if (!hand) {
                Holder<Biome> any = base.possibleBiomes().iterator().next();
                if (!LithostitchedGpuBiomes.takesHandedLookups(current, randomState.sampler(), any)) {
                    return "Lithostitched's biome injectors: GA2's hooks into this Lithostitched version did not apply";
                }
                injector = current;
            }
            current = base;
        }
        // The exact class is required, so subclasses of the multi-noise source are refused too.
        if (current == null || current.getClass() != MultiNoiseBiomeSource.class) {
            return "biome source " + (current == null ? "unknown" : current.getClass().getName());
        }
        // Hand-off mode needs the climate sample hook free of other mods; full mode needs the
        // biome step and biome source hooks free.
        if (hand) {
            if (!HookTargets.allowed("gpu.climatePoints")) {
                return "other mods change the climate sample " + HookTargets.foreign("gpu.climatePoints");
            }
        } else if (!HookTargets.allowed("gpu.biomes")) {
            return "other mods change the biome step or biome source " + HookTargets.foreign("gpu.biomes");
        }
        MultiNoiseBiomeSource multi = (MultiNoiseBiomeSource) current;
        Climate.ParameterList<Holder<Biome>> paramList = ((GpuBiomeSourceInspectMixin) multi).ga2$gpuParameters();
        BiomeRegions tb;
        // The regions come from testRegions when set, else from TerraBlenderBiomes; an
        // IllegalStateException's message becomes the refusal reason.
        try {
            tb = testRegions != null ? testRegions.apply(paramList) : TerraBlenderBiomes.of(paramList);
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
        // Without regions the parameter list's index is the only tree.
        @SuppressWarnings("unchecked")
        Climate.RTree<Holder<Biome>>[] trees = tb != null ? tb.trees() : new Climate.RTree[]{paramList.index};
        // A null first tree means the parameter list never built it, so there is nothing to
        // flatten.
        if (trees[0] == null) {
            return "the parameter list builds its climate tree lazily";
        }

        // flatten the trees breadth-first; each node's children are consecutive
        List<Climate.RTree.Node<Holder<Biome>>> order = new ArrayList<>();
        // Example: a root R with children A and B, where A has leaves a1 and a2, flattens to R=0,
        // A=1, B=2, a1=3, a2=4 with children entries {1,2}, {3,2}, {0,0}, {0,0}, {0,0}. Each tree
        // is drained before the next starts, so its nodes are contiguous and owner lines up with
        // order.
        List<int[]> children = new ArrayList<>();
        List<Integer> owner = new ArrayList<>();
        int[] roots = new int[trees.length];
        for (int t = 0; t < trees.length; t++) {
            if (trees[t] == null) {
                roots[t] = -1;
                continue;
            }
            // head is the root's index; the loop reads nodes at head while appending children to
            // the end, which makes the walk breadth-first.
            int head = order.size();
            roots[t] = head;
            order.add(trees[t].root);
            while (head < order.size()) {
                Climate.RTree.Node<Holder<Biome>> node = order.get(head++);
                owner.add(t);
                if (node instanceof Climate.RTree.SubTree<Holder<Biome>> sub) {
                    int start = order.size();
                    order.addAll(Arrays.asList(sub.children));
                    children.add(new int[]{start, sub.children.length});
                } else {
                    children.add(new int[]{0, 0});
                }
            }
        }
        // One slot per node across all trees; from here on the setup can no longer refuse.
        int n = order.size();
        this.treeBounds = new long[n * 12];
        this.treeOffset = new long[n];
        this.treeFirst = new int[n];
        this.treeCount = new int[n];
        this.treeLeaf = new int[n];
        this.nodeTree = new int[n];
        this.treeDefer = tb != null ? new int[n] : null;
        @SuppressWarnings("unchecked")
        Climate.RTree.Leaf<Holder<Biome>>[] ls = new Climate.RTree.Leaf[n];
        Map<Holder<Biome>, Integer> index = new IdentityHashMap<>();
        this.biomeIndex = index;
        for (int id = 0; id < n; id++) {
            this.nodeTree[id] = owner.get(id);
            Climate.RTree.Node<Holder<Biome>> node = order.get(id);
            Climate.Parameter[] space = node.parameterSpace; // the six climate parameters, then the offset
            for (int d = 0; d < 6; d++) {
                this.treeBounds[id * 12 + d * 2] = space[d].min();
                this.treeBounds[id * 12 + d * 2 + 1] = space[d].max();
            }
            // above is how far the offset range lies above zero, below how far below: for 5..9,
            // above = -9 and below = 5, so t = 5 and 25 is stored; for -4..-2, above = 2 and 4 is
            // stored; a range containing zero stores 0.
            long above = -space[6].max();
            long below = space[6].min();
            long t = above > 0 ? above : Math.max(below, 0);
            this.treeOffset[id] = t * t;
            this.treeFirst[id] = children.get(id)[0];
            this.treeCount[id] = children.get(id)[1];
            // Deferred leaves get -1 and the defer flag and no list entry; other leaves reuse
            // their biome's index by identity or append it, so the first node carrying a biome
            // decides its index.
            if (node instanceof Climate.RTree.Leaf<Holder<Biome>> leaf) {
                ls[id] = leaf;
                if (tb != null && tb.deferred(leaf.value)) {
                    this.treeDefer[id] = 1;
                    this.treeLeaf[id] = -1;
                } else {
                    Integer b = index.get(leaf.value);
                    if (b == null) {
                        b = biomeList.size();
                        biomeList.add(leaf.value);
                        index.put(leaf.value, b);
                    }
                    this.treeLeaf[id] = b;
                }
            }
        }
        // The injector's extra biomes are appended after the tree biomes, so indices already
        // stored in treeLeaf keep their meaning.
        if (injector != null) {
            // the injector's other possible biomes join the list too
            for (Holder<Biome> h : injector.possibleBiomes()) {
                if (index.putIfAbsent(h, biomeList.size()) == null) {
                    biomeList.add(h);
                }
            }
        }
        // Example: three leaves whose biomes carry the keys plains, forest, plains get numbers 0,
        // 1, 0; a biome without a key is numbered by its holder object.
        if (hand) {
            // one number per distinct biome key
            this.treeKey = new int[n];
            Map<Object, Integer> numbers = new HashMap<>();
            for (int id = 0; id < n; id++) {
                if (ls[id] != null) {
                    Object key = ls[id].value.unwrapKey()
                            .map(k -> (Object) k.identifier()).orElse(ls[id].value);
                    this.treeKey[id] = numbers.computeIfAbsent(key, k -> numbers.size());
                }
            }
        }

        // These six fields are set only on success; biomeIndex and the flat arrays above were
        // already replaced by then.
        this.biomeSource = multi;
        this.biomeInjector = injector;
        this.biomeTrees = trees;
        this.tbRegions = tb;
        this.treeRoots = roots;
        this.leaves = ls;
        return null;
    }

    private static long[] seeds(PositionalRandomFactory f) {
        // Only the exact Xoroshiro positional factory is accepted; its two seed longs come back as
        // {lo, hi} through the accessor.
        if (f.getClass() != XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class) {
            throw new ClEmitter.Unsupported("a " + Names.mojangSimpleName(f.getClass()) + " for the aquifer and ore veins (legacy random source)");
        }
        XoroshiroFactoryAccessor a = (XoroshiroFactoryAccessor) f;
        return new long[] { a.ga2$seedLo(), a.ga2$seedHi() };
    }

    /**
     * Shared by every chunk with no listed ties, so those chunks allocate nothing.
     */
    private static final long[] NO_TIES = new long[0];

    /** Device bytes one region's buffers take, for the region-count cap. */
    private long regionBytes() {
        // The sizes follow takeRegionBuffers so maxRegions can be set before any buffer exists.
        // Example: side 16 with 4-block cells gives 65 × 65 quarts, 65 × 65 corner columns and,
        // over 384 blocks of 8-block cells, 49 corner levels.
        int w = side, h = side;
        int per = 16 / cellWidth;
        long nqx = 4L * w + 1, nqz = 4L * w + 1;
        long ncx = (long) per * w + 1, ncz = (long) per * h + 1, ncy = height / cellHeight + 1;
        long nbx = 16L * w;
        long b = Math.max(1, gen.flats.size()) * nqx * nqz * rsize;
        b += Math.max(1, gen.hoistCount()) * ncx * ncz * rsize;
        // Per-chunk corners keep only a 16-byte placeholder per region; the corners then live in
        // each batch slot.
        b += gen.perChunkCorners ? 16 : (long) gen.roots.size() * ncx * ncz * ncy * rsize;
        b += gen.blockHoisted.isEmpty() ? 16 : nbx * nbx * gen.blockHoisted.size() * rsize;
        // For side 16 the surface grid takes (4·16+23) × (4·16+15) × 4 = 27,492 bytes and the
        // per-chunk surface inputs 256 × 25 × 4 = 25,600 bytes.
        b += (4L * w + 23) * (4L * h + 15) * 4L + (long) w * h * 5L * 5 * 4;
        b += (long) w * h * gen.cellInts() * 4;     // cells
        if (biomeKernels()) {
            // Biome answers take 4 bytes per quart: 256 × 16 × 96 × 4 = 1,572,864 bytes for side
            // 16 over 384 blocks.
            b += (long) w * h * 16L * (height / 4) * 4;
            b += (long) w * h * 16 * 6 * rsize;     // climate
            // 56 bytes per listed tie (its quart index and six climate values) plus 16 bytes for
            // the count.
            b += tieCap() * 7L * 8 + 16;            // tie list + count
            if (tbRegions != null) b += (long) w * h * 16 * 4 + (long) w * h * 16 * (height / 4) * 4; // region map + fallbacks
            if (targetsOn) b += targetInts() * 4L;
            if (handsBiomes) b += (long) w * h * 16 * (height / 4) * 16;
        }
        b += (long) w * h * 4;                      // levels
        if (gen.c2dKind == ClEmitter.C2d.FLOODED) b += (long) w * h * gen.cellsPerChunk * 4 + (long) w * h * 4;
        return b;
    }

    // ---- submission (any thread) ----

    public boolean ready() {
        return state == State.READY;
    }

    /** Wraps an answer so it completes with null once ANSWER_MS pass without it, and tells the
     * governor whether it came late. */
    public <T> CompletableFuture<T> timed(CompletableFuture<T> answer) {
        // Counts against the noise governor; timedBiomes counts against the biome governor
        // instead.
        return timed(answer, governor);
    }
    public <T> CompletableFuture<T> timedBiomes(CompletableFuture<T> answer) {
        return timed(answer, biomeGovernor);
    }

    private static <T> CompletableFuture<T> timed(CompletableFuture<T> answer, Governor g) {
        // An answer already done counts as on time and is returned unwrapped.
        if (answer.isDone()) {
            g.answered(false);
            return answer;
        }
        CompletableFuture<T> out = new CompletableFuture<>();
        // Whichever completes out first decides the count, so each answer counts once: the
        // deadline completes it with null and counts late, the real answer completes it and counts
        // on time. A real answer arriving after the deadline is dropped.
        deadline(answer, ANSWER_MS, () -> {
            if (out.complete(null)) g.answered(true);
        });
        answer.whenComplete((r, e) -> {
            boolean won = e != null ? out.completeExceptionally(e) : out.complete(r);
            if (won) g.answered(false);
        });
        return out;
    }

    /** Runs late when the answer is still pending after ms, not counting JVM stalls; cancelled
     * when the answer completes. */
    public static void deadline(CompletableFuture<?> answer, long ms, Runnable late) {
        // JvmStalls.Wait tracks how much of ms is left once JVM stall time is given back; the
        // scheduled task checks it and reschedules itself for the rest.
        Deadline d = new Deadline(answer, late, new JvmStalls.Wait(TimeUnit.MILLISECONDS.toNanos(ms)));
        d.task = DEADLINES.schedule(d, ms, TimeUnit.MILLISECONDS);
        // Cancels whichever task is scheduled when the answer completes; a task scheduled after
        // that still exits at once because run checks isDone.
        answer.whenComplete((r, e) -> d.task.cancel(false));
    }

    private static final class Deadline implements Runnable {
        private final CompletableFuture<?> answer;
        private final Runnable late;
        private final JvmStalls.Wait wait;
        /**
         * Written by the scheduler thread on each reschedule and read by the thread that completes
         * the answer.
         */
        private volatile ScheduledFuture<?> task;

        Deadline(CompletableFuture<?> answer, Runnable late, JvmStalls.Wait wait) {
            this.answer = answer;
            this.late = late;
            this.wait = wait;
        }

        @Override
        public void run() {
            // A run after the answer completed does nothing.
            if (answer.isDone()) return;
            long left = wait.left();
            // Zero left means the whole time passed outside stalls, so the late action fires.
            if (left == 0) {
                late.run();
                return;
            }
            // The new task is stored first and cancelled if the answer completed meanwhile,
            // covering the gap between scheduling and the completion handler's cancel.
            task = DEADLINES.schedule(this, left, TimeUnit.NANOSECONDS);
            if (answer.isDone()) task.cancel(false);
        }
    }

    private static final ScheduledThreadPoolExecutor DEADLINES = deadlines();

    private static ScheduledThreadPoolExecutor deadlines() {
        // One daemon thread serves every router's deadlines and doesn't keep the JVM alive;
        // removing cancelled tasks stops the queue from filling with answers that came back in
        // time.
        ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "GA2 GPU deadlines");
            t.setDaemon(true);
            return t;
        });
        e.setRemoveOnCancelPolicy(true);
        return e;
    }

    public void answered(boolean late) {
        // Lets callers report an answer straight to the noise governor without going through
        // timed.
        governor.answered(late);
    }

    /**
     * LATE_ANSWERS counts every late answer, even during a pause; PAUSES counts each pause any
     * governor starts.
     */
    public static final LongAdder LATE_ANSWERS = new LongAdder();
    public static final LongAdder PAUSES = new LongAdder();

    public boolean asking() {
        return governor.asking();
    }
    public boolean askingBiomes() {
        return biomeGovernor.asking();
    }

    /** How long an answer may take before the CPU takes the work back. */
    public static final long ANSWER_MS = Long.getLong("generatoraccelerator2.gpu.answerMs", 400);
    /**
     * Defaults: answers may take 400 ms, and a pause lasts up to 30 s.
     */
    private static final long PAUSE_NS = Long.getLong("generatoraccelerator2.gpu.pauseSeconds", 30) * 1_000_000_000L;
    private final Governor governor;
    private final Governor biomeGovernor;


    /** The first pause; later pauses in a row double up to the full pause. */
    private static final long FIRST_PAUSE_NS =
            Long.getLong("generatoraccelerator2.gpu.firstPauseSeconds", 2) * 1_000_000_000L;

    /** Counts late answers in windows of 64 and stops asking the GPU for a while when more than
     * four of a window came late. */
    static final class Governor {
        /**
         * Example with the defaults: a window of 64 answers with 5 late pauses for 2 s; further
         * late windows in a row pause 4, 8 and 16 s, then 30 s each, and one window with four or
         * fewer late answers resets the doubling.
         */
        private final String name;
        private final String answers;
        private final String work;
        private final long pauseNs;
        private final long firstPauseNs;
        private final AtomicInteger windowAsked = new AtomicInteger();
        private final AtomicInteger windowLate = new AtomicInteger();
        /**
         * pausedUntil is a System.nanoTime value; paused guards it so callers skip the clock when
         * no pause is set.
         */
        private volatile long pausedUntil;
        private volatile boolean paused;
        private volatile int lateWindows;
        volatile long lastPauseNs;


        Governor(String name, long pauseNs) { this(name, "chunks", "blocks and surfaces", pauseNs); }
        Governor(String name, String answers, String work, long pauseNs) {
            this(name, answers, work, pauseNs, Math.min(FIRST_PAUSE_NS, pauseNs));
        }
        Governor(String name, String answers, String work, long pauseNs, long firstPauseNs) {
            this.name = name;
            this.answers = answers;
            this.work = work;
            this.pauseNs = pauseNs;
            // The first pause is clamped into 1 ns..pauseNs, so a zero setting still pauses
            // briefly and never beyond the full pause.
            this.firstPauseNs = Math.max(1, Math.min(firstPauseNs, pauseNs));
        }

        /** Whether to ask the GPU; false while paused. */
        boolean asking() {
            if (!paused) return true;
            // The subtraction compares nanoTime values correctly across wraparound; the pause ends
            // lazily, on the first asking() after its time.
            if (System.nanoTime() - pausedUntil < 0) return false;
            paused = false;
            return true;
        }

        /** Counts one answer; answers while paused don't count towards a window. */
        void answered(boolean late) {
            if (late) LATE_ANSWERS.increment();
            // Answers during a pause don't touch the window, so a fresh window starts counting
            // when the pause ends.
            if (paused) return;
            if (late) windowLate.incrementAndGet();
            if (windowAsked.incrementAndGet() < 64) return;
            // The late count is read and reset together before the asked count is reset.
            int lateOnes = windowLate.getAndSet(0);
            windowAsked.set(0);
            if (lateOnes > 4) {
                // late windows in a row double the pause
                int inRow = lateWindows;
                // inRow is capped at 30 before shifting, and the result is capped at the full
                // pause.
                long pause = Math.min(pauseNs, firstPauseNs << Math.min(inRow, 30));
                if (pause <= 0) pause = pauseNs; // shift overflow
                lateWindows = inRow + 1;
                lastPauseNs = pause;
                pausedUntil = System.nanoTime() + pause;
                paused = true;
                PAUSES.increment();
                GpuDevice.LOGGER.info("{}/64 recent {} of {} answered after >{} ms -> {} on the CPU"
                        + " for {} s ({} late window(s) in a row)", lateOnes, answers, name,
                        ANSWER_MS, work, String.format(Locale.ROOT, "%.1f", pause / 1e9), inRow + 1);
            } else {
                // One good window resets the doubling.
                lateWindows = 0;
            }
        }
    }

    /** Whether devices leave chunks to others once their region queues are full. */
    public static final boolean SHARE =
            !"false".equals(System.getProperty("generatoraccelerator2.gpu.share"));
    // how many regions one region queue may hold at once
    private static final int REGIONS_PER_QUEUE =
            Math.max(1, Integer.getInteger("generatoraccelerator2.gpu.regionsPerQueue", 2));
    // a region taking longer than this halves the region limit; under half of it raises it by one
    private static final long REGION_WAIT_NS = Long.getLong("generatoraccelerator2.gpu.regionWaitMs",
            ANSWER_MS / 2) * 1_000_000L;
    public static final LongAdder SHARED_BIOMES = new LongAdder();
    public static final LongAdder SHARED_BLOCKS = new LongAdder();
    public static final LongAdder SHARED_SURFACES = new LongAdder();
    /** Keys of the regions this device holds. */
    private final Set<Long> live = ConcurrentHashMap.newKeySet();
    /** Regions still being computed, oldest first. */
    private final ArrayDeque<Region> busy = new ArrayDeque<>();
    /**
     * Mirror of busy.size() for threads other than the device thread, refreshed by trackRegions
     * and launchRegion.
     */
    private volatile int busyCount;
    /** Pending noise requests whose region is done. */
    private volatile int readyWaiting;


    public boolean takesRegion(ChunkPos pos) {
        // False only with sharing on, when the chunk's region isn't held here and the busy regions
        // already reach the limit; the caller can then leave the chunk to others.
        return !SHARE || live.contains(regionKey(pos)) || busyCount < regionLimit();
    }

    private int regionLimit() {
        int limit = regionLimit;
        // Before the first measurement the limit is REGIONS_PER_QUEUE per region queue, 2 × 2 = 4
        // with the default and two queues.
        return limit > 0 ? limit : REGIONS_PER_QUEUE * device.regionQueues.length;
    }

    // the adaptive region limit; 0 until the first measurement
    private volatile int regionLimit;
    public SurfaceSpec surfaceSpec;
    /** The surface pipeline; null while off. */
    public volatile SurfaceBatches surfaces;

    public boolean takesBlocks(ChunkPos pos) {
        // && binds tighter than ||: with sharing on, blocks are taken only while fewer ready
        // requests than one batch wait and the region is taken too. Example: with batches of 32,
        // 32 ready requests make this false.
        return !SHARE || readyWaiting < Math.max(1, GpuConfig.batchChunks()) && takesRegion(pos);
    }

    private IntConsumer debugSpin() {
        // Null unless debug spinning is on; otherwise each call spins the device's main queue for
        // n × 0.35.
        return GpuDevice.DEBUG_SPIN_US > 0.0 ? n -> device.debugSpin(device.queue, n * 0.35) : null;
    }

    /** Drops finished regions from the busy list and adapts the region limit to their
     * launch-to-done time, minus the JVM stalls in between. */
    private void trackRegions() {
        Iterator<Region> it = busy.iterator();
        while (it.hasNext()) {
            Region r = it.next();
            // A region with no done event, or whose event no longer reports a positive status, is
            // taken as finished.
            if (r.done != 0 && cl.eventStatus(r.done) > 0) continue; // still running
            it.remove();
            long now = System.nanoTime();
            r.doneAt = now;
            // Without a current stall measurement the limit is left as it is.
            if (!JvmStalls.current()) continue;
            long took = now - r.launched - (JvmStalls.total() - r.stallsAtLaunch);
            int limit = regionLimit();
            // Example with the 200 ms default: a region taking 250 ms after stalls halves a limit
            // of 4 to 2; one taking 80 ms raises it by one, up to the per-queue default.
            if (took > REGION_WAIT_NS) regionLimit = Math.max(1, limit / 2);
            else if (took < REGION_WAIT_NS / 2) regionLimit = Math.min(REGIONS_PER_QUEUE * device.regionQueues.length, limit + 1);
        }
        busyCount = busy.size();
    }

    private void trackBlocks() {
        // Counts pending requests whose region has finished; takesBlocks compares it against one
        // batch.
        int ready = 0;
        for (NoiseReq n : pending) {
            Region r = regions.get(regionKey(n.pos));
            if (r != null && r.doneAt != 0) ready++;
        }
        readyWaiting = ready;
    }

    /** Whether the GPU decides the biomes. */
    public boolean decidesBiomes() {
        // biomesOff is null only when the full GPU biome setup succeeded.
        return biomesOff == null;
    }

    /** Whether the CPU decides the biomes with the GPU's climate points and searches. */
    public boolean handsBiomes() {
        return handsBiomes;
    }

    /** Whether the climate and biome kernels run. */
    public boolean biomeKernels() {
        return biomesOff == null || handsBiomes;
    }

    public int biomeTreeCount() {
        return biomeTrees.length;
    }

    public Climate.RTree<Holder<Biome>> biomeTree(int t) {
        return biomeTrees[t];
    }

    /** Why surfaces don't run on the GPU, or null when they do. */
    public volatile String surfaceOff = "not set up";
    private NoiseBasedChunkGenerator surfaceGenerator;
    private long worldSeed;
    public Map<Holder<Biome>, Integer> biomeIndex = Map.of();
    private static final boolean SURFACE = !"false".equals(System.getProperty("generatoraccelerator2.gpu.surface"));

    /**
     * Must be called before prepare for surfaces to run on the GPU, since prepare refuses them
     * without a generator.
     */
    public void surfaceInputs(NoiseBasedChunkGenerator g, long seed) {
        surfaceGenerator = g;
        worldSeed = seed;
    }

    private volatile Object terrainSpec;
    private volatile String terrainOff;

    public GpuTerrain.Spec terrainSpec(Supplier<Aquifer.FluidPicker> picker) {
        Object s = terrainSpec;
        // Computed once: a null spec is cached as Boolean.FALSE so later calls return null without
        // retrying, and terrainOff keeps the reason for status. The picker supplier is only asked
        // when aquifers are on.
        if (s == null) {
            s = gen.aquifers ? GpuTerrain.Spec.of(randomState, gen.cellsPerChunk, gen.minGridY(),
                    minY, height, cellHeight, settings.defaultFluid(), picker.get(),
                    gen.flatCachesXz("barrier")) : null;
            if (s == null) terrainOff = !gen.aquifers ? "no aquifers"
                    : GpuTerrain.Spec.unsupported(randomState, gen.flatCachesXz("barrier"));
            terrainSpec = s = s == null ? Boolean.FALSE : s;
        }
        return s instanceof GpuTerrain.Spec spec ? spec : null;
    }

    public CompletableFuture<BiomeResult> biomes(ChunkPos pos) {
        CompletableFuture<BiomeResult> f = new CompletableFuture<>();
        // A router that already failed answers exceptionally at once; otherwise the request joins
        // the incoming queue, the only queue other threads write, and the device is woken to pump
        // it.
        if (state == State.FAILED) {
            f.completeExceptionally(new IllegalStateException("GPU generation is off: " + reason));
            return f;
        }
        incoming.add(new BiomeReq(pos, f));
        device.wake();
        return f;
    }

    public CompletableFuture<NoiseResult> noise(ChunkPos pos, Beard beard) {
        CompletableFuture<NoiseResult> f = new CompletableFuture<>();
        // Same as biomes, with the submit time recorded for batching and queue latency.
        if (state == State.FAILED) {
            f.completeExceptionally(new IllegalStateException("GPU generation is off: " + reason));
            return f;
        }
        incoming.add(new NoiseReq(pos, beard, f, System.nanoTime()));
        device.wake();
        return f;
    }

    /**
     * A chunk's biome answer. quarts: per quart of the chunk the biome index, negative for a tie;
     * tieTargets: 7 longs per listed tie (quart index, then six climate values); complete is
     * false when the region's tie list overflowed.
     */
    public record BiomeResult(int[] quarts, long[] tieTargets, boolean complete,
                              int[] fallbacks, int[] targets, int[] hand) {
        public BiomeResult(int[] quarts, long[] tieTargets, boolean complete,
                           int[] fallbacks, int[] targets) {
            // The five-argument form leaves hand null.
            this(quarts, tieTargets, complete, fallbacks, targets, null);
        }

        public boolean tie(int i) {
            // Quarts past the end never count as ties.
            return i < quarts.length && quarts[i] < 0;
        }

        /** The six climate values listed for quart i, or null when it isn't listed. */
        public long[] target(int i) {
            // A linear scan over 7-long entries; the first long is the quart index within the
            // chunk, as finishRegion stores it.
            for (int k = 0; k < tieTargets.length; k += 7) {
                if (tieTargets[k] == i) {
                    return new long[] { tieTargets[k + 1], tieTargets[k + 2], tieTargets[k + 3], tieTargets[k + 4], tieTargets[k + 5], tieTargets[k + 6] };
                }
            }
            return null;
        }

        public int ties() {
            int n = 0;
            // Counts negative quarts, which can exceed the listed ties when the region's tie list
            // overflowed.
            for (int q : quarts) n += q < 0 ? 1 : 0;
            return n;
        }
    }

    /**
     * One chunk's noise output: {@code storage}, {@code meta} and {@code marks} per 16-block
     * section, {@code tops} per column, and {@code terrain} when there are aquifers.
     */
    public record NoiseResult(long[][] storage, int[] meta, long[][] marks, int[] tops, int[] terrain) {
    }

    private final class Region {
        /**
         * Its buffer handles are copied from a pooled RegionBuffers; users counts batches in
         * flight, waiting holds biome requests not yet answered, and launched, stallsAtLaunch,
         * doneAt and done time the region's kernels.
         */
        final long key;
        final int cx0;
        final int cz0;
        long flat;
        long hz;
        long corners;
        long bh;
        long surf;
        long surfIn;
        long cells;
        long levels;
        long biomes;
        long corners32;
        long cornersE;
        long readEvent;
        ByteBuffer biomeHost;
        RegionHost host;
        char[] quartChars;
        int[] quarts;
        int[] fallbacks;
        int[] targets;
        int[] hand;
        long[][] ties;
        boolean tiesComplete;
        int tieCap;
        final List<BiomeReq> waiting = new ArrayList<>();
        int users;
        long launched;
        long stallsAtLaunch;
        long doneAt;
        long used;
        long done;
        ByteBuffer c2host;

        Region(long key, int cx0, int cz0) {
            this.key = key;
            this.cx0 = cx0;
            this.cz0 = cz0;
        }

        // one bit per chunk answered
        final long[] answered = new long[(side * side + 63) >> 6];
        /**
         * Reaching side × side answered chunks puts the region on the completed list for eviction.
         */
        int answeredCount;
        RegionBuffers rb;

        /** Marks the chunk answered; true once every chunk of the region is. */
        boolean answered(ChunkPos pos) {
            // Example: with side 16, chunk (cx0+2, cz0+5) is index 37, bit 37 of word 0; a repeat
            // answer for the same chunk returns false without counting.
            int i = (pos.x() - cx0) * side + (pos.z() - cz0);
            long bit = 1L << (i & 63);
            if ((answered[i >> 6] & bit) == 0) {
                answered[i >> 6] |= bit;
                return ++answeredCount == side * side;
            }
            return false;
        }

        boolean biomesReady() {
            // Ready once finishRegion has stored either form of the quarts.
            return quarts != null || quartChars != null;
        }

        void release() {
            // Drops the key from live and returns the host set and device buffers to their pools;
            // no device memory is freed here.
            live.remove(key);
            if (readEvent != 0) {
                cl.releaseEvent(readEvent);
                readEvent = 0;
            }
            if (done != 0) {
                cl.releaseEvent(done);
                done = 0;
            }
            if (host != null) {
                regionHosts.add(host);
                host = null;
            }
            freeRegionBuffers.add(rb);
            rb = null;
        }
    }

    /** A region's device buffers, pooled across regions. */
    private static final class RegionBuffers {
        long flat;
        long hz;
        long corners;
        long corners32;
        long cornersE;
        long bh;
        long surf;
        long surfIn;
        long cells;
        long levels;
        long biomes;
        long climate;
        long tieList;
        long tieCount;
        long bytes;
        long regionMap;
        long fallbacks;
        long targets;
        long hand;
        int tieCap;
        long c2;
        long c2flags;
        ByteBuffer c2host;

        /**
         * Every handle, including zeros for buffers this configuration never created; the pools
         * release them together.
         */
        long[] all() {
            return new long[] { flat, hz, corners, corners32, cornersE, bh, surf, surfIn, cells, levels, biomes, climate,
                    tieList, tieCount, c2, c2flags, regionMap, fallbacks, targets, hand };
        }
    }

    private final ArrayDeque<RegionBuffers> freeRegionBuffers = new ArrayDeque<>();
    private final List<RegionBuffers> allRegionBuffers = new ArrayList<>();

    private RegionBuffers takeRegionBuffers() {
        // A pooled set is reused as is unless the tie list has grown since it was made; the grown
        // bytes are added to this set's size and to REGION_BYTES.
        RegionBuffers b = freeRegionBuffers.poll();
        if (b != null) {
            // the tie list grows with tiesPerChunk
            if (biomeKernels() && b.tieCap < tieCap()) {
                cl.releaseMem(b.tieList);
                // Example: growing from 8192 to 16384 ties adds 8192 × 56 = 458,752 bytes.
                long grown = (tieCap() - b.tieCap) * 7L * 8L;
                b.bytes += grown;
                REGION_BYTES.add(grown);
                b.tieCap = tieCap();
                b.tieList = cl.createBuffer(device.context, 2L, b.tieCap * 7L * 8L);
            }
            return b;
        }
        ClEmitter g = gen;
        long ctx = device.context;
        int w = side, h = side;
        int nchunks = w * h;
        int per = 16 / cellWidth;
        int nqx = 4 * w + 1, nqz = 4 * h + 1;
        int ncx = per * w + 1, ncz = per * h + 1, ncy = height / cellHeight + 1;
        int nbx = 16 * w, nbz = 16 * h;
        // The surface grid starts 16 quarts west and 8 north of the region and spans 4·side+23 by
        // 4·side+15 quarts, 87 × 79 for side 16.
        int nsx = 4 * w + 23, nsz = 4 * h + 15;
        long rw = 1L; // CL_MEM_READ_WRITE
        b = new RegionBuffers();
        b.flat = cl.createBuffer(ctx, rw, (long) Math.max(1, g.flats.size()) * nqx * nqz * rsize);
        b.hz = cl.createBuffer(ctx, rw, (long) Math.max(1, g.hoistCount()) * ncx * ncz * rsize);
        long regionCorners = (long) g.roots.size() * ncx * ncz * ncy;
        // Shared region corners exist only for fp64 without per-chunk corners; otherwise a 16-byte
        // placeholder keeps the handle valid.
        b.corners = cl.createBuffer(ctx, rw, !g.perChunkCorners && !certified ? regionCorners * rsize : 16L);
        if (certified) {
            // Certified routers keep two 4-byte arrays per corner in place of the fp64 one.
            b.corners32 = cl.createBuffer(ctx, rw, g.perChunkCorners ? 16L : regionCorners * 4L);
            b.cornersE = cl.createBuffer(ctx, rw, g.perChunkCorners ? 16L : regionCorners * 4L);
        }
        b.bh = cl.createBuffer(ctx, rw,
                g.blockHoisted.isEmpty() ? 16L : (long) nbx * nbz * g.blockHoisted.size() * rsize);
        b.surf = cl.createBuffer(ctx, rw, (long) nsx * nsz * 4L);
        b.surfIn = cl.createBuffer(ctx, rw, nchunks * 25L * 4L);
        b.cells = cl.createBuffer(ctx, rw, (long) nchunks * g.cellInts() * 4L);
        b.levels = cl.createBuffer(ctx, rw, nchunks * 4L);
        if (g.c2dKind == ClEmitter.C2d.FLOODED) {
            b.c2 = cl.createBuffer(ctx, rw, (long) nchunks * g.cellsPerChunk * 4L);
            b.c2flags = cl.createBuffer(ctx, rw, nchunks * 4L);
            // A host copy of one flag per chunk, read back as the region's last command and
            // checked in finishBatch.
            b.c2host = direct(nchunks * 4);
        }
        if (biomeKernels()) {
            // quarts = chunks × 16 columns × height/4, 393,216 for side 16 over 384 blocks.
            int quarts = nchunks * 16 * (height / 4);
            b.biomes = cl.createBuffer(ctx, 2L, quarts * 4L);
            b.climate = cl.createBuffer(ctx, rw, nchunks * 16L * 6L * rsize);
            b.tieCap = tieCap();
            b.tieList = cl.createBuffer(ctx, 2L, b.tieCap * 7L * 8L);
            b.tieCount = cl.createBuffer(ctx, rw, 16L);
            if (tbRegions != null) {
                b.regionMap = cl.createBuffer(ctx, 4L, nchunks * 16L * 4L);
                b.fallbacks = cl.createBuffer(ctx, 2L, quarts * 4L);
            }
            if (targetsOn) {
                b.targets = cl.createBuffer(ctx, 2L, targetInts() * 4L);
            }
            if (handsBiomes) {
                // 16 bytes, four ints, per quart; finishRegion reads four ints per quart for the
                // hand-off answers.
                b.hand = cl.createBuffer(ctx, 2L, quarts * 16L);
            }
        }
        allRegionBuffers.add(b);
        // The recorded size comes from regionBytes, so REGION_BYTES tracks the same estimate the
        // region cap uses.
        b.bytes = regionBytes();
        REGION_BYTES.add(b.bytes);
        return b;
    }

    public static final LongAdder REGION_BYTES = new LongAdder();

    /** The buffers of one batch of chunks, pooled; the beard tables grow on demand. */
    private final class Slot {
        /**
         * cap is the batch size the slot was built for; takeSlot replaces slots whose cap no
         * longer matches.
         */
        final int cap;
        long lst;
        long bidx;
        long bp;
        long bj;
        long cornersPc;
        long out;
        long storage;
        long meta;
        long marks;
        long tops;
        long terrain;
        long ek;
        int ekCap;
        ByteBuffer ekHost;
        long lq;
        ByteBuffer lqHost;
        long cornersPc32;
        long cornersPcE;
        long cflag;
        long rlist;
        long rcount;
        long cmark;
        long clist;
        long cval;
        final int rcap;
        final int ccap;
        int bpCap;
        int bjCap;
        final ByteBuffer lstHost;
        final ByteBuffer bidxHost;
        ByteBuffer bpHost;
        ByteBuffer bjHost;
        final ByteBuffer storageHost;
        final ByteBuffer metaHost;
        final ByteBuffer marksHost;
        final ByteBuffer topsHost;
        final ByteBuffer rcountHost;
        final ByteBuffer terrainHost;

        Slot(int cap) {
            this.cap = cap;
            long ctx = device.context;
            int nsec = height / 16;
            int per = 16 / cellWidth;
            // pc is the corner columns of one chunk: (4+1)² = 25 for 4-block cells.
            int pc = (per + 1) * (per + 1);
            lst = cl.createBuffer(ctx, 4L, cap * 4L);
            bidx = cl.createBuffer(ctx, 4L, cap * 32L);
            ekCap = 1024;
            ek = cl.createBuffer(ctx, 4L, ekCap * 4L);
            if (liquidRegions) {
                lq = cl.createBuffer(ctx, 4L, cap * 257L * 4L);
            }
            bpCap = 64;
            bjCap = 64;
            bp = cl.createBuffer(ctx, 4L, bpCap * 32L);
            bj = cl.createBuffer(ctx, 4L, bjCap * 12L);
            // Per-chunk corners for every root of a full batch; example: cap 32, 2 roots, 25
            // columns and 49 levels give 78,400 corners.
            long cornerCount = (long) cap * gen.roots.size() * pc * (height / cellHeight + 1);
            cornersPc = gen.perChunkCorners && !certified ? cl.createBuffer(ctx, 1L, cornerCount * rsize) : 0L;
            // The recheck list holds an eighth of the batch's cells, at least 64: 32 × 768 / 8 =
            // 3072. The corner list gets eight per listed cell, rounded up to a multiple of 64:
            // 24,576.
            rcap = Math.max(64, cap * cellsPerChunk3d / 8);
            ccap = (rcap * 8 + 63) & ~63;
            if (certified) {
                cornersPc32 = gen.perChunkCorners ? cl.createBuffer(ctx, 1L, cornerCount * 4L) : 0L;
                cornersPcE = gen.perChunkCorners ? cl.createBuffer(ctx, 1L, cornerCount * 4L) : 0L;
                cflag = cl.createBuffer(ctx, 1L, (long) cap * cellsPerChunk3d * 4L);
                rlist = cl.createBuffer(ctx, 1L, rcap * 4L);
                rcount = cl.createBuffer(ctx, 1L, 64L);
                // One mark per grid corner shared by all roots, hence the division by the root
                // count.
                cmark = cl.createBuffer(ctx, 1L, cornerCount / gen.roots.size() * 4L);
                clist = cl.createBuffer(ctx, 1L, ccap * 4L);
                cval = cl.createBuffer(ctx, 1L, cornerCount * 8L);
            }
            // Read back after certified batches: int 0 is the flagged cell count, int 1 the corner
            // count, and the ints from byte 8 the per-reason counts.
            rcountHost = pin(64);
            // One byte per block of every chunk: cap × 256 columns × height.
            out = cl.createBuffer(ctx, 1L, cap * 256L * height);
            storage = cl.createBuffer(ctx, 2L, (long) cap * nsec * 256L * 8L);
            meta = cl.createBuffer(ctx, 2L, (long) cap * nsec * 32L * 4L);
            marks = cl.createBuffer(ctx, 2L, (long) cap * nsec * 64L * 8L);
            // 512 ints of column tops per chunk, copied out whole in finishBatch.
            tops = cl.createBuffer(ctx, 2L, cap * 512L * 4L);
            terrain = cl.createBuffer(ctx, 2L, (long) cap * gen.terrainInts() * 4L);
            lstHost = pin(cap * 4);
            bidxHost = pin(cap * 32);
            ekHost = pin(ekCap * 4);
            lqHost = liquidRegions ? pin(cap * LiquidRegions.GPU_STRIDE * 4) : null;
            bpHost = pin(bpCap * 32);
            bjHost = pin(bjCap * 12);
            storageHost = pin(cap * nsec * 256 * 8);
            metaHost = pin(cap * nsec * 32 * 4);
            marksHost = pin(cap * nsec * 64 * 8);
            topsHost = pin(cap * 512 * 4);
            terrainHost = gen.aquifers ? pin(cap * gen.terrainInts() * 4) : null;
        }

        final List<Object[]> pins = new ArrayList<>(); // {mem, buffer}

        ByteBuffer pin(int bytes) {
            // Each pinned buffer is recorded with its memory handle so releaseSlot can unpin both.
            long[] m = new long[1];
            ByteBuffer b = cl.pinned(device.context, device.hostQueue, bytes, m);
            pins.add(new Object[] { m[0], b });
            return b;
        }

        void ensure(int pieces, int junctions, int tableInts) {
            // Each table grows to the larger of what the batch needs and twice its size, e.g. 70
            // pieces in a 64-piece table grow it to 128. The old pinned host buffer stays in pins
            // until releaseSlot.
            if (tableInts > ekCap) {
                cl.releaseMem(ek);
                ekCap = Math.max(tableInts, ekCap * 2);
                ek = cl.createBuffer(device.context, 4L, ekCap * 4L);
                ekHost = pin(ekCap * 4);
            }
            if (pieces > bpCap) {
                cl.releaseMem(bp);
                bpCap = Math.max(pieces, bpCap * 2);
                bp = cl.createBuffer(device.context, 4L, bpCap * 32L);
                bpHost = pin(bpCap * 32);
            }
            if (junctions > bjCap) {
                cl.releaseMem(bj);
                bjCap = Math.max(junctions, bjCap * 2);
                bj = cl.createBuffer(device.context, 4L, bjCap * 12L);
                bjHost = pin(bjCap * 12);
            }
        }
    }

    private final class Batch {
        final Region region;
        final Slot slot;
        final List<NoiseReq> reqs;
        final long event;
        /**
         * The certified flag at launch decides whether finishBatch reads the recheck counters.
         */
        final boolean certified;
        final long launched = System.nanoTime();

        Batch(Region region, Slot slot, List<NoiseReq> reqs, long event, boolean certified) {
            this.region = region;
            this.slot = slot;
            this.reqs = reqs;
            this.event = event;
            this.certified = certified;
        }
    }

    @Override
    public long pump(long now) {
        // Once failed, the pump fails every request, queues close once and returns Long.MAX_VALUE
        // as its wait.
        if (state == State.FAILED) {
            failAll(new IllegalStateException("GPU generation is off: " + reason));
            if (!closeQueued) {
                closeQueued = true;
                device.submit(this::close);
            }
            return Long.MAX_VALUE;
        }
        try {
            return pumpUnchecked(now);
        } catch (RuntimeException e) {
            GpuDevice.LOGGER.error("generation failed for {}", name, e);
            fail(e.toString());
            failAll(e);
            return Long.MAX_VALUE;
        }
    }

    private long pumpUnchecked(long now) {
        Object o;
        while ((o = incoming.poll()) != null) {
            // A biome request launches its region if needed, starts neighbours near an edge, then
            // is answered at once or parked on the region.
            if (o instanceof BiomeReq b) {
                Region r = region(b.pos);
                prefetch(b.pos);
                if (r.biomesReady()) answer(r, b);
                else r.waiting.add(b);
                continue;
            }
            NoiseReq n = (NoiseReq) o;
            // A noise request only makes sure its region is launched; batching happens further
            // down.
            region(n.pos);
            pending.add(n);
        }
        Iterator<Region> readIt = reading.iterator();
        while (readIt.hasNext()) {
            Region r = readIt.next();
            int st = cl.eventStatus(r.readEvent);
            // A negative event status is an error and throws, which pump turns into fail.
            if (st < 0) {
                throw new IllegalStateException("region readback failed: OpenCL status " + st);
            }
            if (st != 0) continue;
            readIt.remove();
            long h0 = System.nanoTime();
            finishRegion(r);
            HOST_NS[2].add(System.nanoTime() - h0);
        }
        while (!inflight.isEmpty()) {
            Batch b = inflight.peek();
            int st = cl.eventStatus(b.event);
            if (st < 0) {
                throw new IllegalStateException("batch failed: OpenCL status " + st);
            }
            // Stops at the first unfinished batch, so answers leave in launch order.
            if (st != 0) break;
            inflight.poll();
            long h0 = System.nanoTime();
            finishBatch(b);
            HOST_NS[1].add(System.nanoTime() - h0);
        }
        trackRegions();
        // launch batches: at once when full or nothing is in flight, else after up to 1 ms
        long wait = Long.MAX_VALUE;
        int max = Math.max(1, GpuConfig.batchChunks());
        long maxWait = 1_000_000L;
        boolean launched = false;
        while (!pending.isEmpty()) {
            // Example: with batches of 32, ten pending and the chosen request 0.4 ms old while a
            // batch is in flight, the loop stops and the wait becomes 0.6 ms; with nothing in
            // flight the ten launch at once.
            NoiseReq first = readyFirst();
            long age = now - first.since;
            boolean full = pending.size() >= max;
            if (!full && age < maxWait && !inflight.isEmpty()) {
                wait = Math.min(wait, maxWait - age);
                break;
            }
            Slot slot = takeSlot(max);
            // All slots in use: launching resumes when a finished batch returns its slot.
            if (slot == null) break;
            // A batch covers one region: up to the slot's cap pending requests of the chosen
            // request's region are taken in queue order.
            Region r = regions.getAndMoveToLast(regionKey(first.pos));
            r.used = now;
            List<NoiseReq> take = new ArrayList<>();
            Iterator<NoiseReq> pendingIt = pending.iterator();
            while (pendingIt.hasNext() && take.size() < slot.cap) {
                NoiseReq n = pendingIt.next();
                if (regionKey(n.pos) == r.key) {
                    take.add(n);
                    pendingIt.remove();
                }
            }
            long h0 = System.nanoTime();
            launchBatch(r, slot, take);
            HOST_NS[0].add(System.nanoTime() - h0);
            launched = true;
        }
        if (launched) {
            // Both queues are flushed once after all launches rather than per batch.
            cl.flush(device.queue);
            cl.flush(device.sideQueue);
        }
        if (SHARE) trackBlocks();
        if (surfaces != null) wait = Math.min(wait, surfaces.pump(now));
        if (PROFILE) {
            collectProfile();
            if (!profiled.isEmpty()) wait = Math.min(wait, 1_000_000L);
        }
        evict();
        shrinkPools(now);
        // After IDLE_TRIM_NS (30 s by default) with nothing queued, in flight, being read or
        // waiting, trim runs once; any new work resets the idle clock.
        if (incoming.isEmpty() && pending.isEmpty() && inflight.isEmpty() && reading.isEmpty() && !waiting()) {
            if (idleSince == 0) {
                idleSince = now;
            } else if (!trimmed && IDLE_TRIM_NS > 0 && now - idleSince > IDLE_TRIM_NS) {
                trim();
                trimmed = true;
            }
        } else {
            idleSince = 0;
            trimmed = false;
        }
        return wait;
    }

    // idle this long, the device memory is trimmed
    private static final long IDLE_TRIM_NS = Long.getLong("generatoraccelerator2.gpu.idleTrimSeconds", 30)
            * 1_000_000_000L;
    private long idleSince;
    private boolean trimmed;
    public static final LongAdder TRIMS = new LongAdder();

    private boolean waiting() {
        // True while any region has parked biome requests or batches in flight.
        for (Region r : regions.values()) {
            if (!r.waiting.isEmpty() || r.users > 0) return true;
        }
        return false;
    }

    /** Releases idle regions and every pooled buffer. */
    private void trim() {
        Iterator<Region> it = regions.values().iterator();
        while (it.hasNext()) {
            Region r = it.next();
            // Regions still used, reading or waited on are kept; all idle pools are emptied.
            if (r.users <= 0 && r.readEvent == 0 && r.waiting.isEmpty()) {
                it.remove();
                r.release();
            }
        }
        RegionBuffers b;
        while ((b = freeRegionBuffers.poll()) != null) releaseRegionBuffers(b);
        RegionHost h;
        while ((h = regionHosts.poll()) != null) releaseRegionHost(h);
        Slot sl;
        while ((sl = slots.poll()) != null) {
            releaseSlot(sl);
            slotCount--;
        }
        if (surfaces != null) surfaces.trim();
        TRIMS.increment();
    }

    // pooled buffers left unused for a whole window are released at its end
    private static final long POOL_TRIM_NS = Long.getLong("generatoraccelerator2.gpu.poolTrimSeconds", 10)
            * 1_000_000_000L;
    private long poolWindow;
    private int spareBuffers = Integer.MAX_VALUE;
    private int spareHosts = Integer.MAX_VALUE;
    public static final LongAdder POOL_RELEASED = new LongAdder();

    private void shrinkPools(long now) {
        // spareBuffers and spareHosts keep the smallest pool size seen during the window; at its
        // end that many entries went unused the whole window and are released. Example: a free
        // list that stayed between 3 and 5 loses 3.
        if (POOL_TRIM_NS <= 0) return;
        spareBuffers = Math.min(spareBuffers, freeRegionBuffers.size());
        spareHosts = Math.min(spareHosts, regionHosts.size());
        if (poolWindow == 0) {
            poolWindow = now;
            return;
        }
        if (now - poolWindow < POOL_TRIM_NS) return;
        RegionBuffers b;
        for (int i = 0; i < spareBuffers && (b = freeRegionBuffers.poll()) != null; i++) {
            releaseRegionBuffers(b);
            POOL_RELEASED.increment();
        }
        RegionHost h;
        for (int i = 0; i < spareHosts && (h = regionHosts.poll()) != null; i++) {
            releaseRegionHost(h);
        }
        poolWindow = now;
        spareHosts = Integer.MAX_VALUE;
        spareBuffers = Integer.MAX_VALUE;
    }

    private void releaseRegionBuffers(RegionBuffers b) {
        for (long m : b.all()) cl.releaseMem(m);
        allRegionBuffers.remove(b);
        REGION_BYTES.add(-b.bytes);
    }

    private void releaseRegionHost(RegionHost h) {
        cl.unpin(device.hostQueue, h.mem, h.biomes);
        cl.unpin(device.hostQueue, h.tiesMem, h.ties);
        cl.unpin(device.hostQueue, h.tieCountMem, h.tieCount);
        if (h.fallbacks != null) cl.unpin(device.hostQueue, h.fallbacksMem, h.fallbacks);
        if (h.targets != null) cl.unpin(device.hostQueue, h.targetsMem, h.targets);
        if (h.hand != null) cl.unpin(device.hostQueue, h.handMem, h.hand);
        allRegionHosts.remove(h);
    }

    /**
     * Scratch list of region keys found not done during one readyFirst call, grown by doubling and
     * reused across calls.
     */
    private long[] runningRegions = new long[8];

    /** The first pending request whose region is done, else the oldest one. */
    private NoiseReq readyFirst() {
        // Each region is checked once per call and requests of a region seen not done are skipped;
        // getAndMoveToLast also marks each checked region as recently used.
        int running = 0;
        requests:
        for (NoiseReq n : pending) {
            long k = regionKey(n.pos);
            for (int i = 0; i < running; i++) {
                if (runningRegions[i] == k) continue requests;
            }
            Region r = regions.getAndMoveToLast(k);
            if (r != null && after(r) == 0) return n;
            if (running == runningRegions.length) runningRegions = Arrays.copyOf(runningRegions, running * 2);
            runningRegions[running++] = k;
        }
        return pending.peek();
    }

    private Slot takeSlot(int cap) {
        Slot s = slots.poll();
        // A pooled slot built for another batch size, after batchChunks changed, is released and
        // replaced.
        if (s != null && s.cap != cap) {
            releaseSlot(s);
            slotCount--;
            s = null;
        }
        if (s == null && slotCount < SLOTS) {
            s = new Slot(cap);
            slotCount++;
        }
        return s;
    }

    private void releaseSlot(Slot s) {
        for (long m : new long[] { s.lst, s.bidx, s.bp, s.bj, s.cornersPc, s.out, s.storage, s.meta, s.marks, s.tops,
                s.terrain, s.cornersPc32, s.cornersPcE, s.cflag, s.rlist, s.rcount, s.cmark, s.clist, s.cval }) {
            cl.releaseMem(m);
        }
        if (s.lq != 0) cl.releaseMem(s.lq);
        cl.releaseMem(s.ek);
        for (Object[] p : s.pins) cl.unpin(device.hostQueue, (Long) p[0], (ByteBuffer) p[1]);
        s.pins.clear();
    }

    private static final int SLOTS = Integer.getInteger("generatoraccelerator2.gpu.slots", 4);
    private static final int PREFETCH = Integer.getInteger("generatoraccelerator2.gpu.prefetch", 4);
    private static final int PRESSURE_REGIONS = 4;

    /** Starts the neighbouring regions early when a chunk lies near its region's edge. */
    private void prefetch(ChunkPos pos) {
        // Skipped under memory pressure and, with sharing on, when busy regions reach the smaller
        // of the region queue count and the limit.
        if (PREFETCH > 0 && !MemoryPressure.high()
                && (!SHARE || busy.size() < Math.min(device.regionQueues.length, regionLimit()))) {
            int lx = Math.floorMod(pos.x(), side);
            int lz = Math.floorMod(pos.z(), side);
            // Example with side 16 and PREFETCH 4: local x 13 is at least 12, so dx = 1 and the
            // region holding x + 4 is started; a chunk near a corner starts three neighbours.
            int dx = lx < PREFETCH ? -1 : lx >= side - PREFETCH ? 1 : 0;
            int dz = lz < PREFETCH ? -1 : lz >= side - PREFETCH ? 1 : 0;
            if (dx != 0) prefetchRegion(pos.x() + dx * PREFETCH, pos.z());
            if (dz != 0) prefetchRegion(pos.x(), pos.z() + dz * PREFETCH);
            if (dx != 0 && dz != 0) prefetchRegion(pos.x() + dx * PREFETCH, pos.z() + dz * PREFETCH);
        }
    }

    // regions completed and evicted, not prefetched again
    private final LongOpenHashSet doneRegions = new LongOpenHashSet();
    private static final int TIES_START = 32;

    private void prefetchRegion(int x, int z) {
        int rx = Math.floorDiv(x, side);
        int rz = Math.floorDiv(z, side);
        long k = ChunkPos.pack(rx, rz);
        // Regions already answered in full and evicted are not started again by prefetch; direct
        // requests still recreate them.
        if (!doneRegions.contains(k)) region(k, rx, rz);
    }

    private long regionKey(ChunkPos pos) {
        // floorDiv keeps negative chunks in the right region: with side 16, chunks -1 and -16 are
        // both in region -1.
        return ChunkPos.pack(Math.floorDiv(pos.x(), side), Math.floorDiv(pos.z(), side));
    }

    private Region region(ChunkPos pos) {
        int rx = Math.floorDiv(pos.x(), side);
        int rz = Math.floorDiv(pos.z(), side);
        return region(ChunkPos.pack(rx, rz), rx, rz);
    }

    private Region region(long k, int rx, int rz) {
        // A new region launches at once; each call marks the region used now.
        Region r = regions.getAndMoveToLast(k);
        if (r == null) {
            r = new Region(k, rx * side, rz * side);
            regions.put(k, r);
            live.add(k);
            long h0 = System.nanoTime();
            launchRegion(r);
            HOST_NS[3].add(System.nanoTime() - h0);
            REGIONS.increment();
        }
        r.used = System.nanoTime();
        return r;
    }

    /** The event the region's batches still wait on, or 0 once it is done. */
    private long after(Region r) {
        // Once complete, the done event is released and cleared, so later calls answer 0 without
        // asking the device; a nonzero result is the event batches must wait on.
        if (r.done != 0 && cl.eventStatus(r.done) == 0) {
            cl.releaseEvent(r.done);
            r.done = 0;
        }
        return r.done;
    }

    private void launchRegion(Region r) {
        // launched and stallsAtLaunch let trackRegions measure the region's time without JVM
        // stalls.
        r.launched = System.nanoTime();
        r.stallsAtLaunch = JvmStalls.total();
        ClEmitter g = gen;
        int w = side, h = side;
        int nchunks = w * h;
        int per = 16 / cellWidth;
        int nqx = 4 * w + 1, nqz = 4 * h + 1;
        int ncx = per * w + 1, ncz = per * h + 1, ncy = height / cellHeight + 1;
        int nbx = 16 * w, nbz = 16 * h;
        // Example: cx0 = 32 gives bx0 = 512, qx0 = 128 and a surface grid starting at quart 112.
        int sqx0 = 4 * r.cx0 - 16, sqz0 = 4 * r.cz0 - 8;
        int nsx = 4 * w + 23, nsz = 4 * h + 15;
        int bx0 = r.cx0 * 16, bz0 = r.cz0 * 16;
        int qx0 = bx0 >> 2, qz0 = bz0 >> 2;
        long a0 = System.nanoTime();
        RegionBuffers rb = takeRegionBuffers();
        HOST_NS[4].add(System.nanoTime() - a0);
        r.rb = rb;
        r.flat = rb.flat;
        r.hz = rb.hz;
        r.corners = rb.corners;
        r.corners32 = rb.corners32;
        r.cornersE = rb.cornersE;
        r.bh = rb.bh;
        r.surf = rb.surf;
        r.surfIn = rb.surfIn;
        r.cells = rb.cells;
        r.levels = rb.levels;
        // Regions take the device's region queues in turn.
        long q = device.regionQueues[Math.floorMod(regionTurn++, device.regionQueues.length)];
        device.debugSpin(q, nchunks * 0.4);
        int a = common(kFlat, r, qx0, qz0, nqx, nqz);
        long lastK = kFlat;
        // last holds the latest event of the main chain; each prof(lastK, last) before a new
        // launch profiles or releases the previous event, and the final one becomes done.
        long last = cl.launch(q, kFlat, (long) nqx * nqz, 64);
        // The biome chain reads back asynchronously; the tie list read comes last and its event is
        // the one pump watches in reading.
        if (biomeKernels()) {
            int quarts = nchunks * 16 * (height / 4);
            r.biomes = rb.biomes;
            r.tieCap = rb.tieCap;
            r.host = takeRegionHost(quarts, rb.tieCap);
            a = common(kClimate, r, qx0, qz0, nqx, nqz);
            cl.argMem(kClimate, a++, rb.climate);
            cl.argInt(kClimate, a++, r.cx0);
            cl.argInt(kClimate, a++, r.cz0);
            cl.argInt(kClimate, a++, h);
            cl.argInt(kClimate, a++, nchunks);
            cl.argMem(kClimate, a, rb.tieCount);
            prof(kClimate, cl.launch(q, kClimate, nchunks * 16L, 64));
            a = common(kBiome, r, qx0, qz0, nqx, nqz);
            cl.argMem(kBiome, a++, tb);
            cl.argMem(kBiome, a++, toff);
            cl.argMem(kBiome, a++, tfirst);
            cl.argMem(kBiome, a++, tcount);
            cl.argMem(kBiome, a++, tleaf);
            cl.argMem(kBiome, a++, r.biomes);
            cl.argInt(kBiome, a++, r.cx0);
            cl.argInt(kBiome, a++, r.cz0);
            cl.argInt(kBiome, a++, h);
            cl.argInt(kBiome, a++, nchunks);
            cl.argMem(kBiome, a++, rb.climate);
            cl.argMem(kBiome, a++, rb.tieList);
            cl.argMem(kBiome, a++, rb.tieCount);
            cl.argInt(kBiome, a++, rb.tieCap);
            if (tbRegions != null) {
                // the biome region of each quart column
                ByteBuffer map = r.host.regionMap.clear();
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        int cqx = (r.cx0 + i) * 4;
                        int cqz = (r.cz0 + j) * 4;
                        for (int lx = 0; lx < 4; lx++) {
                            for (int lz = 0; lz < 4; lz++) {
                                map.putInt(tbRegions.region(cqx + lx, cqz + lz));
                            }
                        }
                    }
                }
                rel(cl.write(q, rb.regionMap, false, 0, map.flip()));
                cl.argMem(kBiome, a++, troot);
                cl.argInt(kBiome, a++, treeRoots.length);
                cl.argMem(kBiome, a++, tdefer);
                cl.argMem(kBiome, a++, rb.regionMap);
                cl.argMem(kBiome, a++, rb.fallbacks);
            }
            if (targetsOn) {
                cl.argMem(kBiome, a++, rb.targets);
            }
            if (handsBiomes) {
                cl.argMem(kBiome, a++, tkey);
                cl.argMem(kBiome, a, rb.hand);
            }
            prof(kBiome, cl.launch(q, kBiome, quarts, 64));
            r.biomeHost = r.host.biomes;
            rel(cl.read(q, r.biomes, false, 0, r.biomeHost.clear()));
            if (tbRegions != null) rel(cl.read(q, rb.fallbacks, false, 0, r.host.fallbacks.clear()));
            if (targetsOn) rel(cl.read(q, rb.targets, false, 0, r.host.targets.clear()));
            if (handsBiomes) rel(cl.read(q, rb.hand, false, 0, r.host.hand.clear()));
            // Only the first 4 bytes of the count buffer are read.
            rel(cl.read(q, rb.tieCount, false, 0, r.host.tieCount.clear().limit(4)));
            r.readEvent = cl.read(q, rb.tieList, false, 0, r.host.ties.clear().limit(rb.tieCap * 7 * 8));
            cl.wakeOnComplete(r.readEvent);
            reading.add(r);
            cl.flush(q);
        }
        a = common(kHoist, r, qx0, qz0, nqx, nqz);
        cl.argMem(kHoist, a++, r.hz);
        cl.argInt(kHoist, a++, bx0);
        cl.argInt(kHoist, a++, bz0);
        cl.argInt(kHoist, a++, ncx);
        cl.argInt(kHoist, a, ncz);
        prof(lastK, last);
        lastK = kHoist;
        last = cl.launch(q, kHoist, (long) ncx * ncz, 64);
        // Shared region corners: certified routers fill the fp32 pair, fp64 routers the single
        // corner array; per-chunk corners skip this and are computed per batch.
        if (!g.perChunkCorners && certified) {
            a = common(kCorner32, r, qx0, qz0, nqx, nqz);
            cl.argMem(kCorner32, a++, r.hz);
            cl.argMem(kCorner32, a++, r.corners32);
            cl.argMem(kCorner32, a++, r.cornersE);
            cl.argInt(kCorner32, a++, bx0);
            cl.argInt(kCorner32, a++, bz0);
            cl.argInt(kCorner32, a++, ncx);
            cl.argInt(kCorner32, a++, ncz);
            cl.argInt(kCorner32, a, ncy);
            prof(lastK, last);
            lastK = kCorner32;
            last = cl.launch(q, kCorner32, (long) ncx * ncz * ncy, 64);
        } else if (!g.perChunkCorners) {
            a = common(kCorner, r, qx0, qz0, nqx, nqz);
            cl.argMem(kCorner, a++, r.hz);
            cl.argMem(kCorner, a++, r.corners);
            cl.argInt(kCorner, a++, bx0);
            cl.argInt(kCorner, a++, bz0);
            cl.argInt(kCorner, a++, ncx);
            cl.argInt(kCorner, a++, ncz);
            cl.argInt(kCorner, a, ncy);
            prof(lastK, last);
            lastK = kCorner;
            last = cl.launch(q, kCorner, (long) ncx * ncz * ncy, 64);
        }
        if (!g.blockHoisted.isEmpty()) {
            a = common(kBHoist, r, qx0, qz0, nqx, nqz);
            cl.argMem(kBHoist, a++, r.bh);
            cl.argInt(kBHoist, a++, bx0);
            cl.argInt(kBHoist, a++, bz0);
            cl.argInt(kBHoist, a++, nbx);
            cl.argInt(kBHoist, a, nbz);
            prof(lastK, last);
            lastK = kBHoist;
            last = cl.launch(q, kBHoist, (long) nbx * nbz, 64);
        }
        // With aquifers: the surface grid, the optional per-chunk surface inputs, a status per
        // cell, then per-chunk levels.
        if (g.aquifers) {
            a = common(kSurface, r, qx0, qz0, nqx, nqz);
            cl.argMem(kSurface, a++, r.surf);
            cl.argInt(kSurface, a++, sqx0);
            cl.argInt(kSurface, a++, sqz0);
            cl.argInt(kSurface, a++, nsx);
            cl.argInt(kSurface, a, nsz);
            prof(kSurface, cl.launch(q, kSurface, (long) nsx * nsz, 64));
            if (g.surfacePerChunk) {
                a = common(kSurfaceIn, r, qx0, qz0, nqx, nqz);
                cl.argMem(kSurfaceIn, a++, r.surfIn);
                cl.argInt(kSurfaceIn, a++, r.cx0);
                cl.argInt(kSurfaceIn, a++, r.cz0);
                cl.argInt(kSurfaceIn, a++, h);
                cl.argInt(kSurfaceIn, a, nchunks);
                prof(kSurfaceIn, cl.launch(q, kSurfaceIn, nchunks * 25L, 64));
            }
            a = common(kStatus, r, qx0, qz0, nqx, nqz);
            cl.argMem(kStatus, a++, r.surf);
            cl.argMem(kStatus, a++, r.surfIn);
            cl.argInt(kStatus, a++, sqx0);
            cl.argInt(kStatus, a++, sqz0);
            cl.argInt(kStatus, a++, nsz);
            cl.argMem(kStatus, a++, r.cells);
            cl.argInt(kStatus, a++, r.cx0);
            cl.argInt(kStatus, a++, r.cz0);
            cl.argInt(kStatus, a++, h);
            cl.argInt(kStatus, a++, nchunks);
            cl.argLong(kStatus, a++, aqLo);
            cl.argLong(kStatus, a++, aqHi);
            if (kC2Flags != 0) cl.argMem(kStatus, a, rb.c2);
            prof(kStatus, cl.launch(q, kStatus, (long) nchunks * g.cellsPerChunk, 64));
            cl.argMem(kLevels, 0, r.cells);
            cl.argMem(kLevels, 1, r.levels);
            cl.argInt(kLevels, 2, nchunks);
            prof(lastK, last);
            lastK = kLevels;
            last = cl.launch(q, kLevels, nchunks, 64);
            // With flooded column flags the flags are read back last, so the region counts as done
            // only after they reach c2host.
            if (kC2Flags != 0) {
                cl.argMem(kC2Flags, 0, rb.c2);
                cl.argMem(kC2Flags, 1, rb.c2flags);
                cl.argInt(kC2Flags, 2, nchunks);
                prof(lastK, last);
                prof(kC2Flags, cl.launch(q, kC2Flags, nchunks, 64));
                r.c2host = rb.c2host;
                lastK = 0;
                last = cl.read(q, rb.c2flags, false, 0, rb.c2host.clear());
            }
        }
        r.done = last;
        busy.add(r);
        busyCount = busy.size();
        // Waking on completion lets trackRegions update the busy count soon after the region
        // finishes.
        if (SHARE) cl.wakeOnComplete(last);
        cl.flush(q);
    }

    /** A region's pinned host buffers for the biome readbacks, pooled across regions. */
    private static final class RegionHost {
        ByteBuffer biomes;
        ByteBuffer ties;
        ByteBuffer tieCount;
        long mem, tiesMem, tieCountMem;
        ByteBuffer regionMap;
        ByteBuffer fallbacks;
        long fallbacksMem;
        ByteBuffer targets;
        long targetsMem;
        ByteBuffer hand;
        long handMem;
        int tieCap;
    }

    // tie list room per chunk; doubles on overflow, up to TIES_MAX
    private int tiesPerChunk = TIES_START;
    private static final int TIES_MAX = 256;

    private int tieCap() {
        // Example: side 16 at 32 per chunk lists up to 8192 ties per region.
        return side * side * tiesPerChunk;
    }

    private final ArrayDeque<RegionHost> regionHosts = new ArrayDeque<>();
    private final List<RegionHost> allRegionHosts = new ArrayList<>();

    private RegionHost takeRegionHost(int quarts, int tieCap) {
        // A pooled host set is reused with its biome, count, fallback, target and hand buffers;
        // only the tie buffer is replaced, when it is smaller than the current tie cap.
        RegionHost h = regionHosts.poll();
        long[] m = new long[1];
        if (h == null) {
            h = new RegionHost();
            // Each pinned buffer's memory handle comes back in m and is kept for unpinning.
            h.biomes = cl.pinned(device.context, device.hostQueue, (long) quarts * 4, m);
            h.mem = m[0];
            h.tieCount = cl.pinned(device.context, device.hostQueue, 16, m);
            h.tieCountMem = m[0];
            if (tbRegions != null) {
                h.regionMap = direct((quarts / (height / 4)) * 4);
                h.fallbacks = cl.pinned(device.context, device.hostQueue, (long) quarts * 4, m);
                h.fallbacksMem = m[0];
            }
            if (targetsOn) {
                h.targets = cl.pinned(device.context, device.hostQueue, (long) targetInts() * 4, m);
                h.targetsMem = m[0];
            }
            if (handsBiomes) {
                h.hand = cl.pinned(device.context, device.hostQueue, (long) quarts * 16, m);
                h.handMem = m[0];
            }
            allRegionHosts.add(h);
        }
        if (h.ties == null || h.tieCap < tieCap) { // first use, or the tie list grew
            if (h.ties != null) cl.unpin(device.hostQueue, h.tiesMem, h.ties);
            h.ties = cl.pinned(device.context, device.hostQueue, (long) tieCap * 7 * 8, m);
            h.tiesMem = m[0];
            h.tieCap = tieCap;
        }
        return h;
    }

    /** Sets the arguments every region kernel starts with; returns the next argument index. */
    private int common(long k, Region r, int qx0, int qz0, int nqx, int nqz) {
        // The nine leading arguments: the four tables, the region's flat buffer and the quart grid
        // origin and size; callers continue from the returned index 9.
        int a = 0;
        cl.argMem(k, a++, perm);
        cl.argMem(k, a++, od);
        cl.argMem(k, a++, oi);
        cl.argMem(k, a++, of);
        cl.argMem(k, a++, r.flat);
        cl.argInt(k, a++, qx0);
        cl.argInt(k, a++, qz0);
        cl.argInt(k, a++, nqx);
        cl.argInt(k, a++, nqz);
        return a;
    }

    private void rel(long event) {
        cl.releaseEvent(event);
    }

    // device time per kernel (ns), collected when PROFILE is on
    static final boolean PROFILE = Boolean.getBoolean("generatoraccelerator2.gpu.profile");
    private final ArrayDeque<long[]> profiled = new ArrayDeque<>(); // {kernel, event}
    public final Map<String, LongAdder> deviceNanos = new ConcurrentHashMap<>();
    /** Extra output buffer handed to the block kernels when set; 0 passes the block output. */
    public long densBuffer;

    private void prof(long kernel, long event) {
        // Without profiling the event is released at once; with it, collectProfile times and
        // releases it later.
        if (!PROFILE) {
            cl.releaseEvent(event);
            return;
        }
        profiled.add(new long[] { kernel, event });
    }

    private void collectProfile() {
        // Events are collected in order and the walk stops at the first one not complete.
        while (!profiled.isEmpty() && cl.eventStatus(profiled.peek()[1]) == 0) {
            long[] p = profiled.poll();
            deviceNanos.computeIfAbsent(kernelName(p[0]), k -> new LongAdder()).add(cl.eventNanos(p[1]));
            cl.releaseEvent(p[1]);
        }
    }

    private String kernelName(long k) {
        long[] ks = { kFlat, kHoist, kCorner, kBHoist, kSurface, kSurfaceIn, kStatus, kLevels, kClimate, kBiome, kCornerPc, kBlock, kPack, kHeights, kTerrain, kCorner32, kCorner32Pc, kBlock32, kZero, kRecheckMark, kRecheckCorners, kRecheckBlocks, kC2Flags };
        String[] names = { "flat", "hoist", "corner", "bhoist", "surface", "surfaceIn", "status", "levels", "climate", "biome", "cornerPc", "block", "pack", "heights", "terrain", "corner32", "corner32pc", "block32", "zero", "recheckMark", "recheckCorners", "recheckBlocks", "c2flags" };
        // Unknown handles report "?".
        for (int i = 0; i < ks.length; i++) if (ks[i] == k) return names[i];
        return "?";
    }

    // ---------- region biome readback ----------

    private void finishRegion(Region r) {
        // The read event is released first; the answers are then copied out of the pinned buffers
        // so the host set can go back to the pool at the end.
        REGION_LAT.since(r.launched);
        cl.releaseEvent(r.readEvent);
        r.readEvent = 0;
        int per = 16 * (height / 4);
        IntBuffer answers = r.biomeHost.clear().asIntBuffer();
        // With at most 32768 nodes, each answer fits 15 bits and a tie keeps its low 15 bits with
        // the top bit set; answer() turns that back into a negative int, so a tie stays negative.
        if (leaves.length <= 32768) {
            char[] q = new char[side * side * per]; // 15-bit biome index, top bit marks a tie
            for (int i = 0; i < q.length; i++) {
                int v = answers.get(i);
                q[i] = (char) ((v & 0x7FFF) | (v < 0 ? 0x8000 : 0));
            }
            r.quartChars = q;
        } else {
            int[] q = new int[side * side * per];
            answers.get(q);
            r.quarts = q;
        }
        if (tbRegions != null) {
            int[] f = new int[side * side * per];
            r.host.fallbacks.clear().asIntBuffer().get(f);
            r.fallbacks = f;
        }
        if (targetsOn) {
            int[] t = new int[targetInts()];
            r.host.targets.clear().asIntBuffer().get(t);
            r.targets = t;
        }
        if (handsBiomes) {
            int[] t = new int[side * side * per * 4];
            r.host.hand.clear().asIntBuffer().get(t);
            r.hand = t;
        }
        int listed = r.host.tieCount.clear().getInt(0);
        // More ties than the list holds leave the region incomplete. Example: side 16, cap 8192,
        // 20,000 listed: had = 79, so tiesPerChunk grows from 32 to min(256, 158) = 158.
        r.tiesComplete = listed <= r.tieCap;
        if (!r.tiesComplete && tiesPerChunk < TIES_MAX) {
            // grow the tie list for later regions, at least doubling
            int had = (listed + side * side - 1) / (side * side);
            tiesPerChunk = Math.min(TIES_MAX, Math.max(tiesPerChunk * 2, had * 2));
        }
        listed = Math.min(listed, r.tieCap);
        // split the listed ties by chunk
        LongBuffer tl = r.host.ties.clear().asLongBuffer();
        int[] count = new int[side * side];
        // Each listed tie's first long is the quart's index in the region; dividing by the quarts
        // per chunk gives its chunk. Example: with 1536 quarts per chunk (height 384), index 3100
        // is chunk 2, quart 28.
        for (int k = 0; k < listed; k++) count[((int) tl.get(k * 7)) / per]++;
        long[][] byChunk = new long[side * side][];
        // The counts are reset after sizing and reused as write positions.
        for (int b = 0; b < byChunk.length; b++) {
            byChunk[b] = count[b] == 0 ? NO_TIES : new long[count[b] * 7];
            count[b] = 0;
        }
        for (int k = 0; k < listed; k++) {
            int g = (int) tl.get(k * 7);
            int b = g / per;
            long[] t = byChunk[b];
            int o = count[b]++ * 7;
            t[o] = g % per;
            for (int p = 1; p < 7; p++) t[o + p] = tl.get(k * 7 + p);
        }
        r.ties = byChunk;
        r.biomeHost = null;
        regionHosts.add(r.host);
        r.host = null;
        r.biomes = 0;
        // Every parked biome request is answered from the data just stored.
        for (BiomeReq b : r.waiting) answer(r, b);
        r.waiting.clear();
    }

    private void answer(Region r, BiomeReq b) {
        // Without biome kernels the answer is null.
        if (!biomeKernels()) {
            b.future.complete(null);
            return;
        }
        int per = 16 * (height / 4);
        int i = b.pos.x() - r.cx0;
        int j = b.pos().z() - r.cz0;
        int base = (i * side + j) * per;
        BIOME_CHUNKS.increment();
        int[] quarts;
        if (r.quartChars != null) {
            char[] c = r.quartChars;
            quarts = new int[per];
            for (int k = 0; k < per; k++) {
                char v = c[base + k];
                quarts[k] = (v & 0x7FFF) | ((v & 0x8000) != 0 ? Integer.MIN_VALUE : 0);
            }
        } else quarts = Arrays.copyOfRange(r.quarts, base, base + per);
        int[] fallbacks = r.fallbacks != null ? Arrays.copyOfRange(r.fallbacks, base, base + per) : null;
        int[] targets = null;
        if (r.targets != null) { // per-column parameters first, then the per-quart ones
            // Example for side 16 and four per-quart parameters: chunk 5 copies its 96 column ints
            // from 480 and its per-quart ints from 24,576 + 5 × 1536 × 4 = 55,296.
            int c = (i * side + j) * 16 * 6;
            int q0 = side * side * 16 * 6 + base * targetQuartParams;
            targets = new int[16 * 6 + per * targetQuartParams];
            System.arraycopy(r.targets, c, targets, 0, 16 * 6);
            System.arraycopy(r.targets, q0, targets, 16 * 6, per * targetQuartParams);
        }
        // Four ints per quart, so the chunk's slice starts at base × 4.
        int[] hand = r.hand != null ? Arrays.copyOfRange(r.hand, base * 4, (base + per) * 4) : null;
        b.future.complete(new BiomeResult(quarts, r.ties[i * side + j], r.tiesComplete, fallbacks, targets, hand));
    }

    // six parameters per column, then the per-quart parameters
    private int targetInts() {
        // Example: side 16, height 384 and four per-quart parameters give 24,576 column ints plus
        // 1,572,864 quart ints.
        return side * side * 16 * 6 + side * side * 16 * (height / 4) * targetQuartParams;
    }

    /** The climate point of quart i, or null when one of its parameters is missing. */
    public Climate.TargetPoint target(BiomeResult r, int i) {
        int[] t = r.targets();
        // i & 15 takes the quart's column, so columns vary fastest; per-quart values start after
        // the chunk's 96 column ints, targetQuartParams per quart, in parameter order.
        int column = i & 15, at = 96 + i * targetQuartParams, j = 0;
        int v0 = targetColumns[0] ? t[column * 6] : t[at + j++];
        int v1 = targetColumns[1] ? t[column * 6 + 1] : t[at + j++];
        int v2 = targetColumns[2] ? t[column * 6 + 2] : t[at + j++];
        int v3 = targetColumns[3] ? t[column * 6 + 3] : t[at + j++];
        int v4 = targetColumns[4] ? t[column * 6 + 4] : t[at + j++];
        int v5 = targetColumns[5] ? t[column * 6 + 5] : t[at + j];
        // Integer.MIN_VALUE in any parameter marks the point missing.
        if (v0 == Integer.MIN_VALUE || v1 == Integer.MIN_VALUE || v2 == Integer.MIN_VALUE
                || v3 == Integer.MIN_VALUE || v4 == Integer.MIN_VALUE || v5 == Integer.MIN_VALUE) {
            return null;
        }
        return new Climate.TargetPoint(v0, v1, v2, v3, v4, v5);
    }

    /** Sums the batch's beard pieces and junctions, packed {@code (pieces << 32) | junctions};
     * also records each request's queue time and collects the enhanced beards' entries. */
    private static long beardSizes(List<NoiseReq> reqs, int[][] entries, EnhancedBeard.Table adaptations) {
        long now = System.nanoTime();
        // Example: one request with 16 piece ints and 6 junction ints plus one with 8 and 3 give 3
        // pieces and 3 junctions, packed as (3 << 32) | 3. Enhanced entries count as pieces.
        int pieces = 0, junctions = 0, qi = 0;
        for (NoiseReq q : reqs) {
            QUEUE_LAT.add(now - q.since);
            pieces += q.beard.pieces().length / 8;
            junctions += q.beard.junctions().length / 3;
            if (q.beard.enhanced() != null) {
                entries[qi] = EnhancedBeard.entries(q.beard.enhanced(), adaptations);
                pieces += entries[qi].length / 8;
            }
            qi++;
        }
        return (long) pieces << 32 | (junctions & 0xFFFFFFFFL);
    }

    private void packBeards(Region r, Slot s, List<NoiseReq> reqs, int[][] entries) {
        int h = side;
        s.lstHost.clear();
        s.bidxHost.clear();
        s.bpHost.clear();
        s.bjHost.clear();
        int p = 0, jn = 0, qi = 0;
        for (NoiseReq q : reqs) {
            // Each request's chunk index in the region, then 8 ints in bidx: first piece, piece
            // count, first junction, junction count, enhanced entry count, override id and two
            // zeros, 32 bytes per request. Enhanced entries follow the request's own pieces, so
            // the next offset skips both.
            s.lstHost.putInt((q.pos.x() - r.cx0) * h + (q.pos().z() - r.cz0));
            int np = q.beard.pieces().length / 8;
            int nj = q.beard.junctions().length / 3;
            int[] en = entries[qi++];
            int ne = en == null ? 0 : en.length / 8;
            s.bidxHost.putInt(p).putInt(np).putInt(jn).putInt(nj).putInt(ne).putInt(q.beard.overrideId()).putInt(0).putInt(0);
            for (int v : q.beard.pieces()) s.bpHost.putInt(v);
            if (en != null) for (int v : en) s.bpHost.putInt(v);
            for (int v : q.beard.junctions()) s.bjHost.putInt(v);
            p += np + ne;
            jn += nj;
        }
    }

    /** Packs each request's 257-int liquid table; a missing table packs MIN_VALUE and zeros. */
    private static void packLiquids(Slot s, List<NoiseReq> reqs) {
        s.lqHost.clear();
        for (NoiseReq req : reqs) {
            int[] table = req.beard.liquids();
            if (table == null) {
                // A request without a table writes GPU_NONE followed by zeros up to GPU_STRIDE
                // ints.
                s.lqHost.putInt(LiquidRegions.GPU_NONE);
                for (int i = 1; i < LiquidRegions.GPU_STRIDE; i++) s.lqHost.putInt(0);
                continue;
            }
            for (int v : table) s.lqHost.putInt(v);
        }
    }

    /** A chunk's beard: structure pieces (8 ints each), junctions (3 ints each), optional liquid
     * table and enhanced beard. */
    public record Beard(int[] pieces, int[] junctions, @Nullable int[] liquids,
                        @Nullable EnhancedBeard.Chunk enhanced, int overrideId) {
        /**
         * The short forms have no enhanced beard and override id -1.
         */
        public Beard(int[] pieces, int[] junctions) { this(pieces, junctions, null, null, -1); }
        public Beard(int[] pieces, int[] junctions, @Nullable int[] liquids) { this(pieces, junctions, liquids, null, -1); }

        public static final Beard NONE = new Beard(new int[0], new int[0]);
    }

    private void launchBatch(Region r, Slot s, List<NoiseReq> reqs) {
        ClEmitter g = gen;
        int n = reqs.size();
        int w = side, h = side;
        int per = 16 / cellWidth;
        int nqx = 4 * w + 1, nqz = 4 * h + 1;
        int ncx = per * w + 1, ncz = per * h + 1, ncy = (height / cellHeight) + 1;
        int nbz = 16 * h;
        int bx0 = r.cx0 * 16, bz0 = r.cz0 * 16;
        int qx0 = bx0 >> 2, qz0 = bz0 >> 2;

        BATCH_CHUNKS.add(n);
        // size the beard tables, grow the slot to them, then pack
        EnhancedBeard.Table adaptations = new EnhancedBeard.Table();
        int[][] entries = new int[n][];
        // Sizes are measured first so the slot's tables grow before packing; ensure gets at least
        // 1 for each so no table is ever empty.
        long sizes = beardSizes(reqs, entries, adaptations);
        int pieces = (int) (sizes >>> 32), junctions = (int) sizes;
        s.ensure(Math.max(1, pieces), Math.max(1, junctions), Math.max(1, adaptations.ints()));
        packBeards(r, s, reqs, entries);
        s.ekHost.clear();
        // With no adaptations a single 0 is uploaded.
        if (adaptations.ints() == 0) s.ekHost.putInt(0);
        else for (int v : adaptations.pack(a -> -1)) s.ekHost.putInt(v);

        long q = device.queue;
        device.debugSpin(q, n * 0.25);
        rel(cl.write(q, s.lst, false, 0, s.lstHost.flip()));
        rel(cl.write(q, s.bidx, false, 0, s.bidxHost.flip()));
        rel(cl.write(q, s.ek, false, 0, s.ekHost.flip()));
        if (liquidRegions) {
            packLiquids(s, reqs);
            rel(cl.write(q, s.lq, false, 0, s.lqHost.flip()));
        }
        // Piece and junction uploads are skipped when there are none; the kernels still receive
        // the slot's buffers.
        if (pieces > 0) rel(cl.write(q, s.bp, false, 0, s.bpHost.flip()));
        if (junctions > 0) rel(cl.write(q, s.bj, false, 0, s.bjHost.flip()));

        // Certified batches continue on the side queue launchCertified returns, so pack, heights,
        // terrain and the readbacks are enqueued after the rechecks.
        if (certified) q = launchCertified(r, s, n, nqx, nqz, ncx, ncz, ncy, nbz, bx0, bz0, qx0, qz0);
        else launchDouble(r, s, n, nqx, nqz, ncx, ncz, ncy, nbz, bx0, bz0, qx0, qz0);

        // pack the sections, compute the heights, then read back
        int nsec = height / 16;
        cl.argMem(kPack, 0, s.out);
        cl.argMem(kPack, 1, s.storage);
        cl.argMem(kPack, 2, s.meta);
        cl.argMem(kPack, 3, s.marks);
        // Packing runs one work-item per block of each section in groups of 256; heights runs one
        // per column.
        prof(kPack, cl.launch(q, kPack, (long) n * nsec * 256, 256));
        cl.argMem(kHeights, 0, s.out);
        cl.argInt(kHeights, 1, n);
        cl.argMem(kHeights, 2, s.tops);
        prof(kHeights, cl.launch(q, kHeights, n * 256L, 64));
        if (g.aquifers) {
            int sqx0 = 4 * r.cx0 - 16, sqz0 = 4 * r.cz0 - 8;
            int nsz = 4 * h + 15;
            int a = 0;
            cl.argMem(kTerrain, a++, s.lst);
            cl.argInt(kTerrain, a++, n);
            cl.argMem(kTerrain, a++, r.cells);
            cl.argMem(kTerrain, a++, r.surf);
            cl.argMem(kTerrain, a++, r.surfIn);
            cl.argInt(kTerrain, a++, sqx0);
            cl.argInt(kTerrain, a++, sqz0);
            cl.argInt(kTerrain, a++, nsz);
            cl.argInt(kTerrain, a++, r.cx0);
            cl.argInt(kTerrain, a++, r.cz0);
            cl.argInt(kTerrain, a++, h);
            cl.argMem(kTerrain, a++, s.out);
            cl.argMem(kTerrain, a, s.terrain);
            prof(kTerrain, cl.launch(q, kTerrain, (long) n * g.terrainInts(), 64));
            rel(cl.read(q, s.terrain, false, 0, s.terrainHost.clear().limit(n * g.terrainInts() * 4)));
        }
        if (certified) rel(cl.read(q, s.rcount, false, 0, s.rcountHost.clear()));
        rel(cl.read(q, s.storage, false, 0, s.storageHost.clear().limit(n * nsec * 256 * 8)));
        rel(cl.read(q, s.meta, false, 0, s.metaHost.clear().limit(n * nsec * 32 * 4)));
        rel(cl.read(q, s.marks, false, 0, s.marksHost.clear().limit(n * nsec * 64 * 8)));
        // The tops read is the last command, and its event is the batch's completion event that
        // pump watches.
        long ev = cl.read(q, s.tops, false, 0, s.topsHost.clear().limit(n * 512 * 4));
        cl.wakeOnComplete(ev);
        // users keeps the region from eviction until finishBatch decrements it.
        r.users++;
        inflight.add(new Batch(r, s, reqs, ev, certified));
        BATCHES.increment();
    }

    /**
     * Certified launch: the blocks in fp32, flagging the cells in doubt, then those cells'
     * corners and blocks recomputed in fp64 on the side queue. Returns the queue the rest of the
     * batch goes on.
     */
    private long launchCertified(Region r, Slot s, int n, int nqx, int nqz, int ncx, int ncz,
                                 int ncy, int nbz, int bx0, int bz0, int qx0, int qz0) {
        ClEmitter g = gen;
        long q = device.queue;
        int h = side;
        int per = 16 / cellWidth;
        // cells and gridCorners size the zeroing pass, which clears the flags, the corner marks
        // and 16 counter ints, one work-item per entry of the largest.
        int cells = n * cellsPerChunk3d;
        int gridCorners = n * (per + 1) * (per + 1) * ncy;

        cl.argMem(kZero, 0, s.cflag);
        cl.argInt(kZero, 1, cells);
        cl.argMem(kZero, 2, s.cmark);
        cl.argInt(kZero, 3, gridCorners);
        cl.argMem(kZero, 4, s.rcount);
        cl.argInt(kZero, 5, 16);
        prof(kZero, cl.launch(q, kZero, Math.max(Math.max(cells, gridCorners), 16), 64));

        long corners = r.corners32;
        long cornersE = r.cornersE;
        // dep is the region's unfinished done event, or 0; the first kernel that reads region data
        // waits on it, after which dep is cleared.
        long dep = after(r);
        if (g.perChunkCorners) { // no shared region corners: compute this batch's
            int a = common(kCorner32Pc, r, qx0, qz0, nqx, nqz);
            cl.argMem(kCorner32Pc, a++, r.hz);
            cl.argMem(kCorner32Pc, a++, s.cornersPc32);
            cl.argMem(kCorner32Pc, a++, s.cornersPcE);
            cl.argInt(kCorner32Pc, a++, bx0);
            cl.argInt(kCorner32Pc, a++, bz0);
            cl.argInt(kCorner32Pc, a++, ncz);
            cl.argInt(kCorner32Pc, a++, ncy);
            cl.argInt(kCorner32Pc, a++, h);
            cl.argInt(kCorner32Pc, a++, n);
            cl.argMem(kCorner32Pc, a++, s.lst);
            cl.argMem(kCorner32Pc, a++, s.bp);
            cl.argMem(kCorner32Pc, a++, s.bj);
            cl.argMem(kCorner32Pc, a++, s.bidx);
            cl.argMem(kCorner32Pc, a++, bk);
            cl.argMem(kCorner32Pc, a, s.ek);
            prof(kCorner32Pc, cl.launch(q, kCorner32Pc, (long) n * (per + 1) * (per + 1) * ncy, 64, dep));
            dep = 0;
            corners = s.cornersPc32;
            cornersE = s.cornersPcE;
        }
        int a = common(kBlock32, r, qx0, qz0, nqx, nqz);
        cl.argMem(kBlock32, a++, corners);
        cl.argMem(kBlock32, a++, cornersE);
        cl.argMem(kBlock32, a++, s.out);
        // densBuffer, when set, takes the extra output; otherwise the block output buffer is
        // passed twice.
        cl.argMem(kBlock32, a++, densBuffer != 0 ? densBuffer : s.out);
        cl.argInt(kBlock32, a++, bx0);
        cl.argInt(kBlock32, a++, bz0);
        cl.argInt(kBlock32, a++, nbz);
        cl.argInt(kBlock32, a++, ncx);
        cl.argInt(kBlock32, a++, ncz);
        cl.argInt(kBlock32, a++, ncy);
        cl.argInt(kBlock32, a++, n);
        cl.argMem(kBlock32, a++, s.lst);
        cl.argMem(kBlock32, a++, r.cells);
        cl.argInt(kBlock32, a++, r.cx0);
        cl.argInt(kBlock32, a++, r.cz0);
        cl.argInt(kBlock32, a++, h);
        cl.argLong(kBlock32, a++, oreLo);
        cl.argLong(kBlock32, a++, oreHi);
        cl.argMem(kBlock32, a++, s.bp);
        cl.argMem(kBlock32, a++, s.bj);
        cl.argMem(kBlock32, a++, s.bidx);
        cl.argMem(kBlock32, a++, bk);
        cl.argMem(kBlock32, a++, s.ek);
        cl.argMem(kBlock32, a++, r.bh);
        cl.argMem(kBlock32, a++, s.cflag);
        cl.argMem(kBlock32, a++, s.rlist);
        cl.argMem(kBlock32, a++, s.rcount);
        cl.argInt(kBlock32, a++, s.rcap);
        cl.argMem(kBlock32, a++, r.levels);
        if (liquidRegions) cl.argMem(kBlock32, a, s.lq);
        prof(kBlock32, cl.launch(q, kBlock32, (long) n * 256 * height, 128, dep));

        cl.argMem(kRecheckMark, 0, s.rlist);
        cl.argMem(kRecheckMark, 1, s.rcount);
        cl.argInt(kRecheckMark, 2, s.rcap);
        cl.argMem(kRecheckMark, 3, s.cmark);
        cl.argMem(kRecheckMark, 4, s.clist);
        cl.argInt(kRecheckMark, 5, ncy);
        // The mark pass runs on the main queue and is flushed before the side queue waits on its
        // event.
        long marked = cl.launch(q, kRecheckMark, (long) s.rcap * 8, 64);
        cl.flush(q);
        // the rechecks run on the side queue after the marks
        long side = device.sideQueue;
        a = common(kRecheckCorners, r, qx0, qz0, nqx, nqz);
        cl.argMem(kRecheckCorners, a++, r.hz);
        cl.argMem(kRecheckCorners, a++, s.cval);
        cl.argInt(kRecheckCorners, a++, bx0);
        cl.argInt(kRecheckCorners, a++, bz0);
        cl.argInt(kRecheckCorners, a++, ncz);
        cl.argInt(kRecheckCorners, a++, ncy);
        cl.argInt(kRecheckCorners, a++, h);
        cl.argMem(kRecheckCorners, a++, s.lst);
        cl.argMem(kRecheckCorners, a++, s.clist);
        cl.argMem(kRecheckCorners, a++, s.rcount);
        cl.argInt(kRecheckCorners, a++, s.ccap);
        cl.argMem(kRecheckCorners, a++, s.bp);
        cl.argMem(kRecheckCorners, a++, s.bj);
        cl.argMem(kRecheckCorners, a++, s.bidx);
        cl.argMem(kRecheckCorners, a++, bk);
        cl.argMem(kRecheckCorners, a, s.ek);
        prof(kRecheckCorners, cl.launch(side, kRecheckCorners, (long) s.ccap * gen.roots.size(), 64, marked));
        // The mark event is profiled or released only after the recheck launch that waits on it is
        // enqueued.
        prof(kRecheckMark, marked);
        a = common(kRecheckBlocks, r, qx0, qz0, nqx, nqz);
        cl.argMem(kRecheckBlocks, a++, s.cval);
        cl.argMem(kRecheckBlocks, a++, s.out);
        cl.argInt(kRecheckBlocks, a++, bx0);
        cl.argInt(kRecheckBlocks, a++, bz0);
        cl.argInt(kRecheckBlocks, a++, nbz);
        cl.argInt(kRecheckBlocks, a++, ncy);
        cl.argInt(kRecheckBlocks, a++, h);
        cl.argMem(kRecheckBlocks, a++, s.lst);
        cl.argMem(kRecheckBlocks, a++, s.rlist);
        cl.argMem(kRecheckBlocks, a++, s.rcount);
        cl.argInt(kRecheckBlocks, a++, s.rcap);
        cl.argMem(kRecheckBlocks, a++, r.cells);
        cl.argInt(kRecheckBlocks, a++, r.cx0);
        cl.argInt(kRecheckBlocks, a++, r.cz0);
        cl.argLong(kRecheckBlocks, a++, oreLo);
        cl.argLong(kRecheckBlocks, a++, oreHi);
        cl.argMem(kRecheckBlocks, a++, s.bp);
        cl.argMem(kRecheckBlocks, a++, s.bj);
        cl.argMem(kRecheckBlocks, a++, s.bidx);
        cl.argMem(kRecheckBlocks, a++, bk);
        cl.argMem(kRecheckBlocks, a++, s.ek);
        cl.argMem(kRecheckBlocks, a++, r.bh);
        if (liquidRegions) cl.argMem(kRecheckBlocks, a, s.lq);
        // One work-item per block of each listed cell.
        prof(kRecheckBlocks, cl.launch(side, kRecheckBlocks, (long) s.rcap * cellWidth * cellWidth * cellHeight, 128));
        return side;
    }

    /** fp64 launch: the corners (per chunk when not shared), then the blocks. */
    private void launchDouble(Region r, Slot s, int n, int nqx, int nqz, int ncx, int ncz,
                              int ncy, int nbz, int bx0, int bz0, int qx0, int qz0) {
        ClEmitter g = gen;
        long q = device.queue;
        int h = side;
        int per = 16 / cellWidth;
        long corners = r.corners;
        // Same dependency rule as launchCertified: the first kernel reading region data waits on
        // the region's done event.
        long dep = after(r);
        if (g.perChunkCorners) {
            int a = common(kCornerPc, r, qx0, qz0, nqx, nqz);
            cl.argMem(kCornerPc, a++, r.hz);
            cl.argMem(kCornerPc, a++, s.cornersPc);
            cl.argInt(kCornerPc, a++, bx0);
            cl.argInt(kCornerPc, a++, bz0);
            cl.argInt(kCornerPc, a++, ncz);
            cl.argInt(kCornerPc, a++, ncy);
            cl.argInt(kCornerPc, a++, h);
            cl.argInt(kCornerPc, a++, n);
            cl.argMem(kCornerPc, a++, s.lst);
            cl.argMem(kCornerPc, a++, s.bp);
            cl.argMem(kCornerPc, a++, s.bj);
            cl.argMem(kCornerPc, a++, s.bidx);
            cl.argMem(kCornerPc, a++, bk);
            cl.argMem(kCornerPc, a, s.ek);
            prof(kCornerPc, cl.launch(q, kCornerPc, (long) n * (per + 1) * (per + 1) * ncy, 64, dep));
            dep = 0;
            corners = s.cornersPc;
        }
        int a = common(kBlock, r, qx0, qz0, nqx, nqz);
        cl.argMem(kBlock, a++, corners);
        cl.argMem(kBlock, a++, s.out);
        cl.argMem(kBlock, a++, densBuffer != 0 ? densBuffer : s.out);
        cl.argInt(kBlock, a++, bx0);
        cl.argInt(kBlock, a++, bz0);
        cl.argInt(kBlock, a++, nbz);
        cl.argInt(kBlock, a++, ncx);
        cl.argInt(kBlock, a++, ncz);
        cl.argInt(kBlock, a++, ncy);
        cl.argInt(kBlock, a++, n);
        cl.argMem(kBlock, a++, s.lst);
        cl.argMem(kBlock, a++, r.cells);
        cl.argInt(kBlock, a++, r.cx0);
        cl.argInt(kBlock, a++, r.cz0);
        cl.argInt(kBlock, a++, h);
        cl.argLong(kBlock, a++, oreLo);
        cl.argLong(kBlock, a++, oreHi);
        cl.argMem(kBlock, a++, s.bp);
        cl.argMem(kBlock, a++, s.bj);
        cl.argMem(kBlock, a++, s.bidx);
        cl.argMem(kBlock, a++, bk);
        cl.argMem(kBlock, a++, s.ek);
        cl.argMem(kBlock, a++, r.bh);
        if (liquidRegions) cl.argMem(kBlock, a, s.lq);
        prof(kBlock, cl.launch(q, kBlock, (long) n * 256 * height, 128, dep));
    }

    private void finishBatch(Batch b) {
        BATCH_LAT.since(b.launched);
        cl.releaseEvent(b.event);
        Slot s = b.slot;
        int nsec = height / 16;
        int n = b.reqs.size();
        // Certified batches read the counters first; when the flagged cells exceed the list, the
        // batch is answered null for the CPU without reading its blocks.
        if (b.certified) {
            int flagged = s.rcountHost.getInt(0);
            CERT_CELLS.add((long) n * cellsPerChunk3d);
            if (flagged > s.rcap) { // recheck list overflowed: the whole batch goes to the CPU
                RECHECK_OVERFLOWS.increment();
                // The slot goes back to the pool and each chunk still counts as answered for
                // region completion.
                b.region.users--;
                slots.add(s);
                for (NoiseReq q : b.reqs) {
                    answered(b.region, q.pos);
                    q.future.complete(null);
                }
                return;
            }
            RECHECKED_CELLS.add(flagged);
            RECHECKED_CORNERS.add(s.rcountHost.getInt(4));
            for (int i = 0; i < RECHECK_REASONS.length; i++) RECHECK_REASONS[i].add(s.rcountHost.getInt(8 + 4 * i));
        }

        LongBuffer st = s.storageHost.clear().asLongBuffer();
        IntBuffer me = s.metaHost.clear().asIntBuffer();
        LongBuffer mk = s.marksHost.clear().asLongBuffer();
        IntBuffer tp = s.topsHost.clear().asIntBuffer();
        IntBuffer tr = s.terrainHost != null ? s.terrainHost.clear().asIntBuffer() : null;
        int ti = gen.terrainInts();
        List<NoiseResult> results = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int[] meta = new int[nsec * 32];
            me.get(i * nsec * 32, meta);
            long[][] storage = new long[nsec][];
            long[][] marks = new long[nsec][];
            for (int sec = 0; sec < nsec; sec++) {
                // The first meta int of each section gates the copies: a nonzero low byte brings
                // its 256 storage longs, bit 0x100 its 64 mark longs; other sections keep null
                // arrays.
                int m = meta[sec * 32];
                if ((m & 0xFF) != 0) st.get((i * nsec + sec) * 256, storage[sec] = new long[256]);
                if ((m & 0x100) != 0) mk.get((i * nsec + sec) * 64, marks[sec] = new long[64]);
            }
            int[] tops = new int[512];
            tp.get(i * 512, tops);
            int[] terrain = null;
            if (tr != null) tr.get(i * ti, terrain = new int[ti]);
            results.add(new NoiseResult(storage, meta, marks, tops, terrain));
        }
        ByteBuffer c2 = b.region.c2host; // null without the flooded column flags
        b.region.users--;
        slots.add(s);
        for (int i = 0; i < n; i++) {
            NoiseReq q = b.reqs.get(i);
            answered(b.region, q.pos);
            // With flooded column flags, a chunk whose flag is set is answered null and generated
            // on the CPU.
            if (c2 != null && c2.getInt(((q.pos.x() - b.region.cx0) * side + (q.pos().z() - b.region.cz0)) * 4) != 0) {
                C2D_CPU.increment();
                q.future.complete(null); // null: the CPU generates the chunk
            } else {
                NOISE_CHUNKS.increment();
                q.future.complete(results.get(i));
            }
        }
    }

    // ---------- eviction ----------

    /** Regions whose every chunk was answered. */
    private final List<Region> completed = new ArrayList<>();
    public static final LongAdder REGIONS_DONE = new LongAdder();

    private void answered(Region r, ChunkPos pos) {
        // A region joins completed once, when its last chunk is answered.
        if (r.answered(pos)) completed.add(r);
    }

    // regions unused this long are released
    private static final long REGION_IDLE_NS = Long.getLong("generatoraccelerator2.gpu.regionIdleSeconds", 5)
            * 1_000_000_000L;
    public static final LongAdder REGIONS_IDLE = new LongAdder();

    /** Releases completed regions, idle regions, and, over the region cap, the least recently
     * used ones; never a region something still waits on. */
    private void evict() {
        // Three passes: fully answered regions, regions idle for REGION_IDLE_NS (5 s by default),
        // then the least recently used over the cap. A region is never released while batches use
        // it, its biome readback runs, biome requests wait or pending noise requests point at it.
        if (!completed.isEmpty()) {
            Iterator<Region> it = completed.iterator();
            while (it.hasNext()) {
                Region r = it.next();
                // A completed region may already be gone through the idle or cap pass, or replaced
                // by a new region under the same key.
                if (regions.get(r.key) != r) { // already evicted
                    it.remove();
                    continue;
                }
                if (r.users <= 0 && r.readEvent == 0 && r.waiting.isEmpty() && !pendingFor(r)) {
                    it.remove();
                    regions.remove(r.key);
                    r.release();
                    // doneRegions is cleared wholesale at 4096 keys, after which those regions can
                    // be prefetched again.
                    if (doneRegions.size() >= 4096) doneRegions.clear();
                    doneRegions.add(r.key);
                    REGIONS_DONE.increment();
                }
            }
        }
        if (REGION_IDLE_NS > 0 && !regions.isEmpty()) {
            long now = System.nanoTime();
            Iterator<Region> it = regions.values().iterator();
            while (it.hasNext()) {
                Region r = it.next();
                if (now - r.used >= REGION_IDLE_NS && r.users <= 0 && r.readEvent == 0 && r.waiting.isEmpty() && !pendingFor(r)) {
                    it.remove();
                    r.release();
                    REGIONS_IDLE.increment();
                }
            }
        }
        // Under memory pressure the cap drops to 4; the cap pass also requires the region's
        // kernels to be done.
        int cap = MemoryPressure.high() ? Math.min(maxRegions, PRESSURE_REGIONS) : maxRegions;
        if (regions.size() <= cap) return;
        Iterator<Region> it = regions.values().iterator();
        while (it.hasNext() && regions.size() > cap) {
            Region r = it.next();
            if (r.users <= 0 && r.readEvent == 0 && r.waiting.isEmpty() && !pendingFor(r) && after(r) == 0) {
                it.remove();
                r.release();
            }
        }
    }

    private boolean pendingFor(Region r) {
        // Linear in the pending queue.
        for (NoiseReq n : pending) if (regionKey(n.pos) == r.key) return true;
        return false;
    }

    /** Fails every outstanding request. */
    private void failAll(Throwable e) {
        // Surfaces, queued, pending, in-flight and parked requests are all completed
        // exceptionally; in-flight slots go back to the pool and the readback list is dropped.
        if (surfaces != null) surfaces.failAll(e);
        Object o;
        while ((o = incoming.poll()) != null) {
            if (o instanceof BiomeReq b) b.future.completeExceptionally(e);
            else ((NoiseReq) o).future.completeExceptionally(e);
        }
        for (NoiseReq n : pending) n.future.completeExceptionally(e);
        pending.clear();
        for (Batch b : inflight) {
            for (NoiseReq n : b.reqs) n.future.completeExceptionally(e);
            if (b.slot != null) slots.add(b.slot);
        }
        inflight.clear();
        for (Region r : regions.values()) {
            for (BiomeReq b : r.waiting) b.future.completeExceptionally(e);
            r.waiting.clear();
        }
        reading.clear();
    }

    void close() {
        // Order: stop pumping, fail requests, close surfaces, wait for both queues, then release
        // regions, slots, pinned hosts, pooled buffers, tables, kernels and programs. Errors while
        // waiting on the queues are ignored.
        device.removePump(this);
        failAll(new IllegalStateException("GPU generation closed"));
        if (surfaces != null) {
            surfaces.close();
            surfaces = null;
        }
        // let the queues drain before releasing what they use
        try { cl.finish(device.queue); cl.finish(device.sideQueue); } catch (RuntimeException e) { }
        for (Region r : regions.values()) r.release();
        regions.clear();
        busy.clear();
        completed.clear();
        doneRegions.clear();
        for (Slot s : slots) releaseSlot(s);
        slots.clear();
        for (RegionHost h : allRegionHosts) {
            cl.unpin(device.hostQueue, h.mem, h.biomes);
            cl.unpin(device.hostQueue, h.tiesMem, h.ties);
            cl.unpin(device.hostQueue, h.tieCountMem, h.tieCount);
            if (h.fallbacks != null) cl.unpin(device.hostQueue, h.fallbacksMem, h.fallbacks);
            if (h.targets != null) cl.unpin(device.hostQueue, h.targetsMem, h.targets);
            if (h.hand != null) cl.unpin(device.hostQueue, h.handMem, h.hand);
        }
        allRegionHosts.clear();
        regionHosts.clear();
        for (RegionBuffers b : allRegionBuffers) {
            for (long m : b.all()) cl.releaseMem(m);
            REGION_BYTES.add(-b.bytes);
        }
        allRegionBuffers.clear();
        freeRegionBuffers.clear();
        for (long m : new long[] { perm, od, oi, of, tb, toff, tfirst, tcount, tleaf, troot, tdefer, tkey, bk }) {
            if (m != 0) cl.releaseMem(m);
        }
        // Handles are zeroed after release, so a second close skips the tables, kernels and
        // programs.
        perm = od = oi = of = tb = toff = tfirst = tcount = tleaf = troot = tdefer = tkey = bk = 0;
        for (long k : new long[] { kFlat, kHoist, kCorner, kBHoist, kSurface, kSurfaceIn, kStatus,
                kLevels, kClimate, kBiome, kCornerPc, kBlock, kPack, kHeights, kTerrain, kCorner32,
                kCorner32Pc, kBlock32, kZero, kRecheckMark, kRecheckCorners, kRecheckBlocks, kC2Flags }) {
            if (k != 0) cl.releaseKernel(k);
        }
        kFlat = kHoist = kCorner = kBHoist = kSurface = kSurfaceIn = kStatus = kLevels = kClimate =
                kBiome = kCornerPc = kBlock = kPack = kHeights = kTerrain = kCorner32 = kCorner32Pc =
                kBlock32 = kZero = kRecheckMark = kRecheckCorners = kRecheckBlocks = kC2Flags = 0;
        for (int i = 0; i < programs.length; i++) if (programs[i] != 0) {
            cl.releaseProgram(programs[i]);
            programs[i] = 0;
        }
        // References to the caller's objects are dropped.
        levelHeights = null;
        fluidPicker = null;
        surfaceGenerator = null;
        biomeList.clear();
    }

    // ---- status ----

    private static String noiseStatus() {
        // Empty when the noise hooks are in place.
        String off = GpuSteps.noiseHooksOff();
        return off == null ? "" : ", noise on CPU (" + off + ")";
    }

    public String status() {
        String w = name;
        // READY lists the precision, corner mode, where noise, biomes and surfaces run, the build
        // size and time, the part count and the region cache.
        String s = switch (state) {
            case PREPARING -> "preparing (" + reason + ")";
            case READY -> "on, " + (certified ? "certified fp32 (cells in doubt rechecked in fp64)"
                    : "fp64 (" + certifiedOff + ")") + ", "
                    + (gen.perChunkCorners ? "corners per chunk" : "shared corners") + noiseStatus()
                    + ", biomes " + (biomesOff == null ? "on GPU"
                    : handsBiomes ? "on CPU with the GPU's climate points and searches (" + biomesOff + ")"
                    : "on CPU (" + biomesOff + "; not handed: " + handOff + ")")
                    + ", surface " + (surfaces != null ? "on GPU" : "on CPU (" + surfaceOff + ")")
                    + (terrainOff != null ? ", chunks keep their NoiseChunk (" + terrainOff + ")" : "")
                    + String.format(Locale.ROOT, ", program %,d chars built in %.1f s",
                    sourceChars, buildMs / 1000.0)
                    + (programs.length > 1 ? " (" + programs.length + " parts"
                    + (surfaceReadyMs > 0 ? String.format(Locale.ROOT, ", surface in %.1f s", surfaceReadyMs / 1000.0) : "")
                    + ")" : "")
                    + String.format(Locale.ROOT, ", %d regions cached (at most %d)", regions.size(), maxRegions)
                    + (SHARE ? ", " + regionLimit() + " at once" : "");
            case FAILED -> "off (" + reason + ")";
        };
        return w + ": " + s;
    }

    // ---- buffer helpers ----

    static ByteBuffer direct(int bytes) {
        // At least 16 bytes and native byte order, so empty arrays still get a buffer.
        return ByteBuffer.allocateDirect(Math.max(16, bytes)).order(ByteOrder.nativeOrder());
    }

    static ByteBuffer bytes(byte[] a) {
        ByteBuffer b = direct(a.length);
        // clear() rewinds after the put; the typed helpers below write through a view, which
        // leaves the byte buffer's position at 0.
        b.put(a).clear();
        return b;
    }

    static ByteBuffer ints(int[] a) {
        ByteBuffer b = direct(a.length * 4);
        b.asIntBuffer().put(a);
        return b;
    }

    static ByteBuffer longs(long[] a) {
        ByteBuffer b = direct(a.length * 8);
        b.asLongBuffer().put(a);
        return b;
    }

    static ByteBuffer doubles(double[] a) {
        ByteBuffer b = direct(a.length * 8);
        b.asDoubleBuffer().put(a);
        return b;
    }

    static ByteBuffer floats(float[] a) {
        ByteBuffer b = direct(a.length * 4);
        b.asFloatBuffer().put(a);
        return b;
    }
}
