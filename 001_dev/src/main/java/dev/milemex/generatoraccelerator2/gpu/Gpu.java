package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.gpu.cl.ClDeviceInfo;
import dev.milemex.generatoraccelerator2.gpu.cl.ClLoader;
import dev.milemex.generatoraccelerator2.gpu.codegen.ClEmitter;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeHand;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuDevice;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuRuntime;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;
import dev.milemex.generatoraccelerator2.gpu.runtime.SelfTest;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceBatches;
import dev.milemex.generatoraccelerator2.mixin.gpu.GeneratorPickerAccessor;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.platform.Platform;
import dev.milemex.generatoraccelerator2.scheduling.JvmStalls;
import dev.milemex.generatoraccelerator2.scheduling.ParallelSteps;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.slf4j.Logger;

/**
 * The GPU world generation lifecycle: find the OpenCL binding, pick a device, give out one
 * GPU program per level random state, and bring everything down on a release.
 * {@code null} from {@link #worldgen} means the CPU path runs.
 */
public final class Gpu {

    private Gpu() {
    }

    private static final Logger LOGGER = Ga2Log.get("GPU");

    /** OpenCL build options: CL1.2 with correctly rounded fp32 divide and sqrt. */
    public static final String BUILD_OPTIONS =
        "-cl-std=CL1.2 -cl-fp32-correctly-rounded-divide-sqrt";

    private static volatile boolean started;
    private static int generation;
    private static ClLoader.Loaded loaded;
    private static volatile GpuDevice device;
    private static volatile String status = "not started (no chunk generated yet)";
    private static volatile List<ClDeviceInfo> seen = List.of();
    /** Keyed by the level's random state. Weak keys, so an entry goes away with its random state. */
    private static final Map<RandomState, GpuWorldgen> WORLDS = new WeakHashMap<>();
    /** Builds programs off the server thread, one at a time. */
    private static final ExecutorService PREPARE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GA2 GPU prepare");
        /// Above normal priority.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY + 3);
        return t;
    });

    /**
     * The module's data directory: {@code .ga2} in the game directory, or a per-user directory
     * under the system temp directory if the game directory cannot be found.
     */
    public static Path dataDir() {
        try {
            return Platform.gameDir().resolve(".ga2");
        } catch (Throwable t) {
            return Path.of(System.getProperty("java.io.tmpdir"), "ga2-" + System.getProperty("user.name", "user"));
        }
    }

    /** The shared device, starting its initialization on first use, or null if there is none (yet). */
    public static GpuDevice device() {
        // The unlocked check keeps the common path free of the class lock; device stays null until
        // the background init finishes, so callers must treat null as "use the CPU".
        if (!started) start();
        return device;
    }

    private static synchronized void start() {
        if (started) return;
        // Set before the init thread starts so a second caller racing into start() returns at
        // once; the double check is needed because device() reads the volatile flag outside the
        // lock.
        started = true;
        status = "starting";
        // Each start captures its own generation number; init compares it later to tell whether a
        // release happened in between.
        int gen = ++generation;
        Thread initThread = new Thread(() -> init(gen), "GA2 GPU init");
        initThread.setDaemon(true);
        initThread.start();
    }

    private static synchronized ClLoader.Loaded binding() throws Exception {
        // The binding is loaded once and kept across releases, so a new generation reuses it
        // rather than loading it again.
        if (loaded == null) loaded = ClLoader.load(dataDir().resolve("gpu-lib"));
        return loaded;
    }

    private static void init(int gen) {
        GpuDevice d = null;
        try {
            ClLoader.Loaded l = binding();
            List<ClDeviceInfo> all = l.api().devices(false);
            seen = all;
            if (all.isEmpty()) {
                status = "off: no OpenCL GPU found (" + l.description() + ")";
                LOGGER.info("off: no OpenCL GPU");
                return;
            }
            ClDeviceInfo pick = chooseDevice(all);
            int want = GpuConfig.device();
            // A null pick with an index past the list means the configured GPU does not exist; any
            // other null pick means no usable fp64 device, reported separately below.
            if (pick == null && want >= all.size()) {
                status = "off: the config asks for GPU " + want + ", but " + all.size() + " GPU"
                    + (all.size() == 1 ? " was" : "s were") + " found (GPU 0 is the first; -1 picks one)";
                LOGGER.info("{}", status);
                return;
            }
            if (pick == null) {
                status = "off: no GPU with fp64 (" + all.size() + " GPUs found; the exact fp32 path is not ready yet)";
                LOGGER.info("{}", status);
                return;
            }
            d = GpuRuntime.open(l, pick);
            /// A device that fails the arithmetic self-test is not used.
            String bad = SelfTest.arithmetic(d, BUILD_OPTIONS);
            if (!bad.isEmpty()) {
                d.close();
                status = "off: " + pick.name().trim() + " fails the arithmetic self-test: " + bad;
                LOGGER.warn("{}", status);
                return;
            }
            // Publishing the device and its status together under the lock keeps release() from
            // seeing a half-published device.
            synchronized (Gpu.class) {
                // Checked under the class lock because release() bumps the generation under the
                // same lock: if a release ran while this thread was opening and testing the
                // device, the fresh device is closed here instead of being published, so a
                // released generation never leaves a live device behind.
                if (gen != generation) { d.close(); return; }   /// a release came while we built
                device = d;
                status = "ready: " + d.describe();
            }
            LOGGER.info("ready: {}", d.describe());
        } catch (Throwable t) {
            // Only a device opened in this attempt is closed here; a device already published is
            // never reached because the publish step is the last one that can throw.
            if (d != null) d.close();
            status = "off: " + t;
            LOGGER.warn("off: OpenCL setup failed", t);
        }
    }

    /** The device to use: the configured one if it has fp64, else the fp64 GPU with its own
        memory over a unified one, then with the most memory — or null. */
    private static ClDeviceInfo chooseDevice(List<ClDeviceInfo> all) {
        int want = GpuConfig.device();
        // An explicit index is honoured or nothing is used: an out-of-range index or a device
        // without fp64 gives null, never a fallback to another GPU.
        if (want >= 0) return want < all.size() && all.get(want).hasFp64() ? all.get(want) : null;
        // The comparator ranks "not unified" above "unified" (true sorts after false), then breaks
        // ties by global memory, so max() favours a GPU with its own memory even if a unified one
        // reports more.
        return all.stream().filter(ClDeviceInfo::hasFp64)
            .max(Comparator.comparing((ClDeviceInfo d) -> !d.hostUnifiedMemory())
                .thenComparingLong(ClDeviceInfo::globalMemory))
            .orElse(null);
    }

    /**
     * Start building the overworld's GPU program ahead of its first chunk, on a background thread
     * that waits for the device first. Only for a plain noise-based generator.
     */
    public static void prewarm(ServerLevel level) {
        if (!GpuConfig.enabled() || level.dimension() != Level.OVERWORLD) return;
        ChunkGenerator g = level.getChunkSource().getGenerator();
        // An exact class match, so subclasses of the noise generator, whose output may differ,
        // keep the CPU path.
        if (g.getClass() != NoiseBasedChunkGenerator.class) return;   /// the program is the noise program
        NoiseBasedChunkGenerator nbg = (NoiseBasedChunkGenerator) g;
        device();   /// make sure the initialization thread is running
        Thread t = new Thread(() -> {
            /// Wait up to two minutes for the device, unless its setup gives up.
            long until = System.nanoTime() + 120_000_000_000L;
            // Polls every 20 ms; stops early once the status starts with "off", which every
            // failure branch of init sets, so a failed setup does not hold this thread for two
            // minutes.
            while (device == null && !status.startsWith("off") && System.nanoTime() < until)
                LockSupport.parkNanos(20_000_000L);
            // A device that appears after the timeout is not used here; the first chunk's call to
            // worldgen builds the program instead.
            if (device != null && level.getServer().isRunning())
                worldgen(nbg, nbg.generatorSettings(), ((GeneratorPickerAccessor) nbg).ga2$globalFluidPicker(),
                    level.getChunkSource().randomState(), level);
        }, "GA2 GPU prewarm");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The dimension's GPU program, or null to leave the CPU path in charge. The first call for a
     * random state creates the program and queues its preparation.
     */
    public static GpuWorldgen worldgen(NoiseBasedChunkGenerator generator,
                                        Holder<NoiseGeneratorSettings> settings,
                                        Supplier<Aquifer.FluidPicker> globalFluidPicker,
                                        RandomState randomState,
                                        ChunkAccess chunk) {
        return worldgen(generator, settings, globalFluidPicker, randomState, level(chunk));
    }

    /// The chunk's server level, or null when its LevelHeightAccessor is not a ServerLevel.
    public static ServerLevel level(ChunkAccess chunk) {
        net.minecraft.world.level.LevelHeightAccessor h = ((ChunkAccessAccessor) chunk).ga2$levelHeightAccessor();
        return h instanceof ServerLevel l ? l : null;
    }

    private static GpuWorldgen worldgen(NoiseBasedChunkGenerator generator,
                                        Holder<NoiseGeneratorSettings> settings,
                                        Supplier<Aquifer.FluidPicker> globalFluidPicker,
                                        RandomState randomState,
                                        ServerLevel level) {
        GpuDevice d = device();
        if (d == null) return null;
        // The map is a WeakHashMap, which is not thread-safe, so every read and write goes through
        // this lock.
        synchronized (WORLDS) {
            GpuWorldgen wg = WORLDS.get(randomState);
            if (wg != null) return wg;
            /// No new program for a server that is stopping.
            if (level != null && !level.getServer().isRunning()) return null;
            /// The device was released or replaced since it was read.
            if (d != device) return null;
            // Without a server level the name falls back to the settings key, or "?" if the
            // settings holder has none.
            String dimension = level != null ? level.dimension().identifier().toString()
                : settings.unwrapKey().map(k -> k.identifier().toString()).orElse("?");
            wg = GpuRuntime.worldgen(d, dimension, settings.value(), randomState);
            // The entry goes in before preparation is queued, so later calls for the same random
            // state get this same program, not yet ready, and keep running on the CPU until it is.
            WORLDS.put(randomState, wg);
            GpuWorldgen w = wg;
            // The single-threaded executor builds one program at a time, and in order with the
            // device close jobs that release() queues on it.
            PREPARE.execute(() -> prepare(w, d, generator, settings, globalFluidPicker, randomState, level));
            return wg;
        }
    }

    /**
     * Build the program and prove it on {@link #PREPARE}; chunks meanwhile run on the CPU. A program
     * closed meanwhile gets its close job filed on the device here.
     */
    private static void prepare(GpuWorldgen wg, GpuDevice d, NoiseBasedChunkGenerator generator,
                                Holder<NoiseGeneratorSettings> settings,
                                Supplier<Aquifer.FluidPicker> globalFluidPicker,
                                RandomState randomState,
                                ServerLevel level) {
        // A program closed by a release before its turn is skipped entirely; closeWorlds already
        // filed its close job.
        if (wg.closed()) return;
        try {
            if (level != null) wg.surfaceInputs(generator, level.getSeed());
            wg.fluidPicker = globalFluidPicker.get();
            wg.levelHeights = level;
            GpuRuntime.prepare(wg, generator.getBiomeSource());
            // Closed during the build: closeWorlds saw it before its resources existed, so the
            // close is filed again here once they do.
            if (wg.closed()) { d.submit(() -> GpuRuntime.close(wg)); return; }
            // The pump is added only after the closed check, so a closed program never gets one.
            d.addPump(wg);
            String test;
            if (!GpuConfig.selfTest()) {
                test = "self-test off in the config";
            } else if (level == null) {
                test = "self-test skipped (no server level)";
            } else {
                long t0 = System.nanoTime();
                String diff = SelfTest.chunks(wg, generator, settings, globalFluidPicker, randomState, level,
                    level.registryAccess().lookupOrThrow(Registries.BIOME));
                if (diff != null) {
                    // A program that differs from the CPU path is failed and not made ready, so
                    // its chunks stay on the CPU.
                    GpuRuntime.fail(wg, "self-test: " + diff);
                    return;
                }
                test = String.format(Locale.ROOT, "self-test passed (%d chunks identical to the CPU path, %.1f s)",
                    SelfTest.CHUNK_COUNT, (System.nanoTime() - t0) / 1e9);
            }
            GpuRuntime.ready(wg);
            // ready() may decline, for instance if the program was closed meanwhile; only a closed
            // one needs its close job filed here.
            if (!wg.ready()) {
                if (wg.closed()) d.submit(() -> GpuRuntime.close(wg));
                return;
            }
            LOGGER.info("on: {}; {}", wg.status(), test);
            wg.prepareSurface();
        } catch (ClEmitter.Unsupported e) {
            GpuRuntime.fail(wg, e.getMessage());
            d.submit(() -> GpuRuntime.release(wg));
        } catch (Throwable t) {
            LOGGER.error("program for {} failed", wg.name, t);
            GpuRuntime.fail(wg, t.toString());
            d.submit(() -> GpuRuntime.release(wg));
        }
    }

    /// Close every level's program and drop the device; the next device() call starts a new
    /// generation. The device itself is closed on the prepare thread.
    public static void release(String reason) {
        GpuDevice d;
        // Bumping the generation under the class lock is what makes an init still in flight drop
        // its device.
        synchronized (Gpu.class) {
            if (!started) return;
            generation++;
            started = false;
            d = device;
            device = null;
            status = "released (" + reason + ")";
        }
        // Programs are closed outside the class lock; their close jobs go to the old device, which
        // is captured before it is cleared.
        closeWorlds(d);
        if (d != null) {
            // The device is closed on the prepare thread, queued after any program build already
            // waiting there, so a build never runs against a device already closed.
            PREPARE.execute(d::close);
            LOGGER.info("released: {}", reason);
        }
    }

    /** Let go of the device and its worlds when the config turns the GPU path off. */
    public static void configReloaded() {
        if (!GpuConfig.enabled()) release("disabled in the config");
    }

    private static void closeWorlds(GpuDevice d) {
        List<GpuWorldgen> ws;
        // A snapshot taken under the lock; marking and closing then happen without holding it.
        synchronized (WORLDS) { ws = new ArrayList<>(WORLDS.values()); WORLDS.clear(); }
        for (GpuWorldgen w : ws) {
            GpuRuntime.markClosed(w);
            // With no device there is nothing to submit to; the program is only marked closed.
            if (d != null) d.submit(() -> GpuRuntime.close(w));
        }
    }

    /** One line per loaded level: which generator and biome source it runs and whether that level
        has a GPU program. */
    private static void levelLines(List<String> out) {
        MinecraftServer server = GeneratorAccelerator.server();
        // Status can be asked for before or after a server runs.
        if (server == null) return;   /// no running server — nothing to add
        for (ServerLevel level : server.getAllLevels()) {
            ChunkGenerator g = level.getChunkSource().getGenerator();
            GpuWorldgen w; synchronized (WORLDS) { w = WORLDS.get(level.getChunkSource().randomState()); }
            // The program's status starts with its name and a two-character separator, which this
            // cut removes.
            String state = w != null ? "its GPU program: " + w.status().substring(w.name.length() + 2)
                : g instanceof NoiseBasedChunkGenerator ? "no GPU program yet (made at the first chunk generated there)"
                    : "not a noise generator: the GPU path runs only where it hands chunks to one";
            out.add("  level " + level.dimension().identifier() + ": generator "
                + Names.mojangName(g.getClass()) + ", biome source "
                + Names.mojangName(g.getBiomeSource().getClass()) + "; " + state);
        }
    }

    public static List<String> statusLines() {
        List<String> out = new ArrayList<>();
        /// Headline: enabled or not, and the device's status.
        out.add("GPU generation " + (GpuConfig.enabled() ? "enabled" : "disabled in the config")
            + "; device " + status);
        /// Every GPU found, by the index the config uses.
        for (int i = 0; i < seen.size(); i++) out.add("  GPU " + i + ": " + seen.get(i).describe());
        /// The status line of every GPU program.
        synchronized (WORLDS) {
            for (GpuWorldgen w : WORLDS.values()) out.add("  " + w.status());
        }
        levelLines(out);
        /// Dispatch and failure counters, always shown.
        out.add(String.format(Locale.ROOT,
            "  chunks: noise %,d on GPU, %,d on CPU; biomes %,d on GPU, %,d on CPU; %,d GPU errors; "
                + "%,d batches, %,d regions (%,d let go once every chunk was answered); "
                + "idle dimensions' memory given back %,d times, unused pooled region buffers %,d",
            GpuSteps.NOISE_GPU.sum(), GpuSteps.NOISE_CPU.sum(), GpuSteps.BIOMES_GPU.sum(),
            GpuSteps.BIOMES_CPU.sum(), GpuSteps.GPU_ERRORS.sum(),
            GpuWorldgen.BATCHES.sum(), GpuWorldgen.REGIONS.sum(), GpuWorldgen.REGIONS_DONE.sum(),
            GpuWorldgen.TRIMS.sum(), GpuWorldgen.POOL_RELEASED.sum()));
        /// Chunks whose biomes the CPU filled with the GPU's answers, and the lookups behind them;
        /// shown once there are any.
        if (GpuSteps.BIOMES_HANDED.sum() > 0) out.add(String.format(Locale.ROOT,
            "  biomes on the CPU with the GPU's answers: %,d chunks; %,d climate points, "
                + "%,d vanilla searches, %,d Biolith searches from the GPU",
            GpuSteps.BIOMES_HANDED.sum(), BiomeHand.POINTS.sum(), BiomeHand.NEAREST.sum(),
            BiomeHand.FITTEST.sum()));
        /// The region buffers' current size on the GPU and the regions let go after going unused.
        out.add(String.format(Locale.ROOT,
            "  region buffers: %,d MB on the GPU now; %,d regions let go after going unused",
            GpuWorldgen.REGION_BYTES.sum() >> 20, GpuWorldgen.REGIONS_IDLE.sum()));
        /// Climate points Lithostitched's biome injectors took from the GPU; shown once there are any.
        long latticeHanded = LithostitchedGpuBiomes.HANDED_POINTS.sum();
        if (latticeHanded > 0) out.add(String.format(Locale.ROOT,
            "  Lithostitched's biome injectors: %,d climate points from the GPU (not sampled on the CPU)",
            latticeHanded));
        /// Chunks given back to the CPU because their aquifer cells' order decides a cache_2d value.
        if (GpuWorldgen.C2D_CPU.sum() > 0) out.add(String.format(Locale.ROOT,
            "  given back to the CPU: %,d chunks whose aquifer cells' order decides a cache_2d value",
            GpuWorldgen.C2D_CPU.sum()));
        /// YUNG's Frosted Caves water: GPU answers kept and given back; shown once there are any.
        if (FrostedCaves.GPU_KEPT.sum() + FrostedCaves.GPU_BACK.sum() > 0) out.add(String.format(Locale.ROOT,
            "  YUNG's Frosted Caves water: %,d GPU answers kept, %,d given back to the CPU "
                + "(a cell to turn to water, or a biome tie)",
            FrostedCaves.GPU_KEPT.sum(), FrostedCaves.GPU_BACK.sum()));
        /// Chunks with other mods' structure pieces filled on the GPU; shown once there are any.
        if (GpuSteps.ENHANCED_CHUNKS.sum() > 0) out.add(String.format(Locale.ROOT,
            "  other mods' structure pieces (YUNG's API, Integrated API) filled on the GPU: %,d chunks",
            GpuSteps.ENHANCED_CHUNKS.sum()));
        /// Chunks done without a NoiseChunk, the level fallbacks, and blocks asked for at the biome step.
        out.add(String.format(Locale.ROOT,
            "  without a NoiseChunk: %,d chunks (%s; levels asked beyond a chunk %,d); "
                + "blocks asked for at the biome step %,d",
            GpuTerrain.CHUNKS.sum(), GpuTerrain.enabled() ? "on" : "off",
            GpuTerrain.LEVEL_FALLBACKS.sum(), GpuSteps.NOISE_EARLY.sum()));
        /// Surface work on the GPU: asked, written, left to the CPU, late, batches and their latency,
        /// and the reasons chunks were not asked.
        String surfDeclines = GpuSurfaceJob.declines();
        out.add(String.format(Locale.ROOT,
            "  surface on the GPU: %,d asked, %,d written, %,d left to the CPU, %,d late; "
                + "%,d batches %s%s",
            GpuSurfaceJob.ASKED.sum(), GpuSurfaceJob.APPLIED.sum(), GpuSurfaceJob.CPU.sum(),
            GpuSurfaceJob.LATE.sum(), SurfaceBatches.BATCHES.sum(), SurfaceBatches.BATCH_LAT.describe(),
            surfDeclines.isEmpty() ? "" : "; not asked: " + surfDeclines));
        /// Answers later than the deadline (the CPU did those chunks) and dimensions paused.
        out.add(String.format(Locale.ROOT,
            "  answers later than %d ms (the CPU did those chunks): %,d; "
                + "dimensions paused for a while (GPU busy elsewhere): %,d",
            GpuWorldgen.ANSWER_MS, GpuWorldgen.LATE_ANSWERS.sum(), GpuWorldgen.PAUSES.sum()));
        /// Waits made longer while the whole JVM stood still, and the total time it stood still.
        out.add(String.format(Locale.ROOT,
            "  waits for answers made longer while the whole JVM stood still: %,d "
                + "(it stood still %.1f s in all)",
            JvmStalls.STRETCHED.sum(), JvmStalls.total() / 1e9));
        out.add(GpuWorldgen.SHARE
            ? String.format(Locale.ROOT,
            "  done by the CPU while the GPU was behind: biomes %,d, blocks %,d, surfaces %,d",
            GpuWorldgen.SHARED_BIOMES.sum(), GpuWorldgen.SHARED_BLOCKS.sum(),
            GpuWorldgen.SHARED_SURFACES.sum())
            : "  sharing with the CPU: off (-Dgeneratoraccelerator2.gpu.share=false)");
        /// The surface kernels' profiled device time, per kernel; shown once the second counter has any.
        LongAdder[] sd = SurfaceBatches.DEVICE_NANOS;
        // The second kernel's counter decides whether the line appears; the line then lists every
        // kernel.
        if (sd[1].sum() > 0) {
            StringBuilder b = new StringBuilder("  surface device time (profiled), ms in all:");
            for (int i = 0; i < sd.length; i++)
                b.append(String.format(Locale.ROOT, " %s %.1f", SurfaceBatches.KERNELS[i], sd[i].sum() / 1e6));
            out.add(b.toString());
        }
        /// How long decorations wait for their locks, and how long a lock is held queued and running.
        out.add("  decorations wait for their locks "
            + ParallelSteps.FEATURES_LOCK_WAIT.describe()
            + "; a lock is held while queued "
            + ParallelSteps.FEATURES_HOLD_QUEUED.describe()
            + ", while running "
            + ParallelSteps.FEATURES_HOLD_RUN.describe());
        /// Latency, only once a batch has run.
        long batches = GpuWorldgen.BATCHES.sum();
        if (batches > 0) {
            out.add(String.format(Locale.ROOT,
                "  latency: biomes %s (written in %s); noise %s (queued %s, batch %s of %.1f chunks; "
                    + "written in %s, NoiseChunk %s); regions %s",
                GpuSteps.BIOMES_WAIT.describe(), GpuSteps.BIOMES_APPLY.describe(),
                GpuSteps.NOISE_WAIT.describe(), GpuWorldgen.QUEUE_LAT.describe(),
                GpuWorldgen.BATCH_LAT.describe(), (double) GpuWorldgen.BATCH_CHUNKS.sum() / batches,
                GpuSteps.NOISE_APPLY.describe(), GpuSteps.NOISE_CHUNK.describe(), GpuWorldgen.REGION_LAT.describe()));
            /// Profiled device time per program, largest first.
            List<GpuWorldgen> ws;
            // Copied under the lock so the per-program work below runs without holding it.
            synchronized (WORLDS) { ws = new ArrayList<>(WORLDS.values()); }
            for (GpuWorldgen w : ws) {
                if (!w.deviceNanos.isEmpty()) {
                    StringBuilder b = new StringBuilder("  device time (profiled), ms in all:");
                    w.deviceNanos.entrySet().stream()
                        .sorted((x, y) -> Long.compare(y.getValue().sum(), x.getValue().sum()))
                        .forEach(e -> b.append(String.format(Locale.ROOT, " %s %.0f",
                            e.getKey(), e.getValue().sum() / 1e6)));
                    out.add(b.toString());
                }
            }
        }
        /// Certified fp32: cells decided, cells and corners rechecked in fp64, and recheck list overflows.
        long certCells = GpuWorldgen.CERT_CELLS.sum();
        if (certCells > 0) {
            out.add(String.format(Locale.ROOT,
                "  certified fp32: %,d cells decided, %,d rechecked in fp64 (%.4f%%, %,d corners), "
                    + "%,d batches over the recheck list (to the CPU)",
                certCells, GpuWorldgen.RECHECKED_CELLS.sum(),
                100.0 * GpuWorldgen.RECHECKED_CELLS.sum() / certCells,
                GpuWorldgen.RECHECKED_CORNERS.sum(), GpuWorldgen.RECHECK_OVERFLOWS.sum()));
            /// Rechecked cells by reason, only the reasons that occurred.
            StringBuilder why = new StringBuilder("  rechecked cells by reason:");
            for (int i = 0; i < GpuWorldgen.RECHECK_REASONS.length; i++) {
                long k = GpuWorldgen.RECHECK_REASONS[i].sum();
                // The counter array and the reason names are matched by index, so both must keep
                // the same order and length.
                if (k > 0) why.append(String.format(Locale.ROOT, " %s %,d;", ClEmitter.RECHECK_REASONS[i], k));
            }
            out.add(why.toString());
        }
        /// Verification mode's totals, only when it is on.
        if (GpuVerify.active()) out.add(String.format(Locale.ROOT,
            "  verify: %,d chunks compared with the CPU path, %,d differ; terrain (surface levels, "
                + "aquifer cells) %,d compared, %,d differ; surfaces against vanilla's %,d compared, %,d differ",
            GpuVerify.VERIFIED.get(), GpuVerify.DIFFERING.get(),
            GpuVerify.TERRAINS.get(), GpuVerify.TERRAINS_DIFFERING.get(),
            GpuVerify.SURFACES.get(), GpuVerify.SURFACES_DIFFERING.get()));
        return out;
    }
}
