/*
 * Decides for each chunk whether carving can take the fast path, and if it can, carves the chunk
 * by walking the 17×17 block of source chunks around it. Each source chunk's carver list comes
 * from its carver biome, and every carver's path kind is cached in KINDS. Carvers of kind -1 run
 * their own vanilla carve with a random seeded from seed+i. All other carvers get a precomputed
 * CarverPath, which one shared Carving bound to the center chunk replays. The block lock is held
 * for the whole walk and is released only around foreign carves. LongAdder counters record how the
 * work is split, and runVanilla lets a caller force the vanilla path on its own thread.
 */
package dev.milemex.generatoraccelerator2.carver;

import dev.milemex.generatoraccelerator2.chunkio.ChunkBlocks;
import dev.milemex.generatoraccelerator2.chunkio.StepVerify;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;

import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * Runs the carvers of the surrounding [-8,8]² source chunks into a center {@link ProtoChunk}:
 * carvers with a known path kind are replayed through {@link Carving}, the rest run their
 * own {@code carve}.
 */
public final class CarverRunner {

    /**
     * Optional hook that replaces the generator's surface rule; null leaves the rule
     * unchanged.
     */
    public static volatile java.util.function.BiFunction<
                    net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator,
                    net.minecraft.world.level.levelgen.SurfaceRules.RuleSource,
                    net.minecraft.world.level.levelgen.SurfaceRules.RuleSource>
            surfaceRuleModifier;

    /**
     * The modifier field is read once into a local, so another thread that changes
     * surfaceRuleModifier between the null check and apply cannot cause a null call.
     */
    static net.minecraft.world.level.levelgen.SurfaceRules.RuleSource surfaceRule(
            NoiseBasedChunkGenerator generator) {
        net.minecraft.world.level.levelgen.SurfaceRules.RuleSource rule =
                generator.generatorSettings().value().surfaceRule();
        var modifier = surfaceRuleModifier;
        return modifier != null ? modifier.apply(generator, rule) : rule;
    }

    /** Cached {@link CarverPaths#kind} per configured carver; -1 means no replayable path. */
    private static final java.util.Map<
                    net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<?>, Integer>
            KINDS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * After clearing, each carver's kind is recomputed through CarverPaths.kind the next time
     * apply meets it.
     */
    public static void clearKinds() {
        KINDS.clear();
    }

    /** Chunks carved by the fast path vs. handed back to vanilla. */
    public static final java.util.concurrent.atomic.LongAdder CHUNKS_FAST =
            new java.util.concurrent.atomic.LongAdder();

    /** Top-material lookups served by the reused surface-rule context vs. vanilla's lookup. */
    public static long topReused() {
        // Both totals are summed from the counters in Carving, which tracks the two top-material
        // branches separately.
        return dev.milemex.generatoraccelerator2.carver.Carving.TOP_REUSED.sum();
    }

    public static long topVanilla() {
        return dev.milemex.generatoraccelerator2.carver.Carving.TOP_VANILLA.sum();
    }

    /**
     * Incremented on each early return of apply that hands the chunk back to vanilla.
     */
    public static final java.util.concurrent.atomic.LongAdder CHUNKS_VANILLA =
            new java.util.concurrent.atomic.LongAdder();

    /**
     * Counts only paths that were actually replayed, meaning their whole path did not miss the
     * center chunk's midpoint test.
     */
    public static final java.util.concurrent.atomic.LongAdder CARVES_REPLAYED =
            new java.util.concurrent.atomic.LongAdder();

    /** Carves run directly by carvers that have no replayable path. */
    public static final java.util.concurrent.atomic.LongAdder CARVES_FOREIGN =
            new java.util.concurrent.atomic.LongAdder();

    public static final StepVerify VERIFY =
            new StepVerify("carvers");

    /**
     * Number of active {@link #runVanilla} calls; {@link #enabled} only reads the
     * thread-local flag while this is nonzero.
     */
    private static final java.util.concurrent.atomic.AtomicInteger OVERRIDES =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * A per-thread flag that only runVanilla sets; it is read only while OVERRIDES is nonzero.
     */
    private static final ThreadLocal<Boolean> DISABLED =
            ThreadLocal.withInitial(() -> false);

    private static final HookTargets.Hook ENTRY =
            HookTargets.hook("carvers.applyCarvers");

    /**
     * While no runVanilla call is active on any thread, the thread-local lookup is skipped. While
     * one is active, only threads inside runVanilla see false. The config switch and the hook must
     * also both allow the fast path.
     */
    public static boolean enabled() {
        return (OVERRIDES.get() == 0 || !DISABLED.get())
                && CarverConfig.enabled()
                && ENTRY.allowed();
    }

    /**
     * The counter is raised before the flag is set. The previous flag value is restored, so nested
     * calls leave an outer call still disabled, and the finally block keeps the counter balanced
     * if r throws.
     */
    public static void runVanilla(Runnable r) {
        OVERRIDES.incrementAndGet();
        boolean prev = DISABLED.get();
        DISABLED.set(true);
        try {
            r.run();
        } finally {
            DISABLED.set(prev);
            OVERRIDES.decrementAndGet();
        }
    }

    private CarverRunner() {}

    /** Source chunk lookup by chunk coordinates. */
    public interface ChunkLookup {
        /**
         * apply calls carverBiome on whatever this returns for every coordinate in the 17×17
         * window, with no null check.
         */
        ChunkAccess get(int x, int z);
    }

    /**
     * Carves the [-8,8]² source chunks' carvers into {@code chunk}; returns false when
     * vanilla has to run instead.
     */
    public static boolean apply(
            NoiseBasedChunkGenerator generator,
            ChunkLookup region,
            net.minecraft.core.RegistryAccess registries,
            long seed,
            net.minecraft.world.level.levelgen.RandomState random,
            net.minecraft.world.level.biome.BiomeManager levelBiomes,
            ChunkAccess chunk) {
        // When GPU terrain exists it supplies the aquifer, and the noise chunk is left null.
        dev.milemex.generatoraccelerator2.gpu.GpuTerrain terrain =
                dev.milemex.generatoraccelerator2.gpu.GpuTerrain.of(chunk);
        // The exact class check also sends ProtoChunk subclasses to vanilla. A chunk with neither
        // a noise chunk nor GPU terrain has no aquifer source, so it goes to vanilla too.
        if (!enabled()
                || chunk.getClass() != ProtoChunk.class
                || (((ChunkAccessAccessor) chunk).ga2$noiseChunk() == null && terrain == null)) {
            CHUNKS_VANILLA.increment();
            return false;
        }
        // The palette-backed block access must report itself usable for the fast path, otherwise
        // vanilla carves the chunk.
        ChunkBlocks blocks = ChunkBlocks.of(chunk);
        if (!blocks.fast()) {
            CHUNKS_VANILLA.increment();
            return false;
        }

        net.minecraft.world.level.biome.BiomeSource source = generator.getBiomeSource();
        // This biome manager samples the generator's biome source directly with the random state's
        // sampler, not the level's stored biomes.
        net.minecraft.world.level.biome.BiomeManager biomes =
                levelBiomes.withDifferentSource((x, y, z) -> source.getNoiseBiome(x, y, z, random.sampler()));
        // Built lazily, so chunks whose carvers are all replayable never create a WorldgenRandom.
        net.minecraft.world.level.levelgen.WorldgenRandom fallback = null;
        net.minecraft.world.level.ChunkPos center = chunk.getPos();

        net.minecraft.world.level.levelgen.NoiseChunk noise = terrain != null
                ? null : ((ChunkAccessAccessor) chunk).ga2$noiseChunk();
        net.minecraft.world.level.levelgen.Aquifer aquifer =
                terrain != null ? terrain.aquifer() : noise.aquifer();
        // The noise argument is null on the GPU-terrain path; the aquifer is then taken from the
        // terrain instead.
        net.minecraft.world.level.levelgen.carver.CarvingContext vanilla =
                new net.minecraft.world.level.levelgen.carver.CarvingContext(
                        generator,
                        registries,
                        chunk.getHeightAccessorForGeneration(),
                        noise,
                        random,
                        CarverRunner.surfaceRule(generator));
        // One mask is shared by replayed and foreign carves, and Carving skips any cell already
        // set in it.
        CarvingMask mask = ((net.minecraft.world.level.chunk.ProtoChunk) chunk).getOrCreateCarvingMask();
        dev.milemex.generatoraccelerator2.carver.Carving carving =
                new dev.milemex.generatoraccelerator2.carver.Carving(
                        vanilla,
                        chunk,
                        blocks,
                        biomes::getBiome,
                        aquifer,
                        mask);
        // one start-chunk random shared by all path lookups
        FastLegacyRandom startRandom = new FastLegacyRandom(0L);
        // The finally block releases the lock even if a carver throws partway through the 289
        // source chunks.
        blocks.lock();
        try {
            // dx and dz each run from -8 to 8, which gives 17×17 = 289 source chunks, including
            // the center chunk itself.
            for (int dx = -8; dx <= 8; ++dx) {
                for (int dz = -8; dz <= 8; ++dz) {
                    int x = center.x() + dx;
                    int z = center.z() + dz;
                    ChunkAccess carved = region.get(x, z);
                    // If the chunk has no carver biome, the supplier samples the biome at the
                    // chunk's minimum block corner at quart y 0. For example, chunk x=3 gives
                    // block 48 and then quart 12.
                    net.minecraft.world.level.biome.BiomeGenerationSettings settings =
                            carved.carverBiome(() -> generator.getBiomeGenerationSettings(
                                    source.getNoiseBiome(
                                            QuartPos.fromBlock(SectionPos.sectionToBlockCoord(x)),
                                            0,
                                            QuartPos.fromBlock(SectionPos.sectionToBlockCoord(z)),
                                            random.sampler())));
                    Iterable<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<?>>> carvers =
                            settings.getCarvers();
                    // HolderSets are indexed directly; other iterables go through an iterator.
                    int count;
                    java.util.Iterator<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<?>>> iterator;
                    net.minecraft.core.HolderSet<
                                    net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<
                                            ?>>
                            set = carvers instanceof net.minecraft.core.HolderSet<
                                            net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<
                                                    ?>>
                                    typed
                            ? typed
                            : null;
                    if (set != null) {
                        count = set.size();
                        iterator = null;
                    } else {
                        count = 0;
                        iterator = carvers.iterator();
                    }
                    // i counts carvers in both modes and is passed on as seed+i and to the path
                    // lookup, so a carver's position in the list decides its seed.
                    for (int i = 0; set != null ? i < count : iterator.hasNext(); ++i) {
                        net.minecraft.core.Holder<
                                        net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<
                                                ?>>
                                holder = set != null ? set.get(i) : iterator.next();
                        net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<?> carver =
                                holder.value();
                        // A plain get serves carvers already seen; computeIfAbsent runs only for a
                        // carver met for the first time.
                        Integer cached = KINDS.get(carver);
                        int kind = cached != null
                                ? cached
                                : KINDS.computeIfAbsent(carver, CarverPaths::kind);
                        if (kind == -1) {
                            // no replayable path: run the carver itself with the block lock released
                            if (fallback == null) {
                                fallback = new net.minecraft.world.level.levelgen.WorldgenRandom(
                                        new net.minecraft.world.level.levelgen.LegacyRandomSource(
                                                net.minecraft.world.level.levelgen.RandomSupport
                                                        .generateUniqueSeed()));
                            }
                            // The chunk-specific seed is set from seed+i and the source chunk's
                            // coordinates, which overwrites the unique seed the random was built
                            // with.
                            fallback.setLargeFeatureSeed(seed + i, x, z);
                            // isStartChunk draws from the freshly seeded random to decide whether
                            // this carver starts in source chunk (x, z).
                            if (carver.isStartChunk(fallback)) {
                                blocks.unlock();
                                try {
                                    carver.carve(vanilla, chunk, biomes::getBiome, fallback, aquifer,
                                            new net.minecraft.world.level.ChunkPos(x, z),
                                            mask);
                                } finally {
                                    // Taking the lock again here keeps the outer finally's unlock
                                    // paired, even if carve throws.
                                    blocks.lock();
                                }
                                CARVES_FOREIGN.increment();
                            }
                            continue;
                        }
                        // Every path lookup gets the same startRandom instance, so no random is
                        // allocated per carver.
                        dev.milemex.generatoraccelerator2.carver.CarverPath path =
                                dev.milemex.generatoraccelerator2.carver.CarverPaths
                                        .path(seed, x, z, i, carver, kind, vanilla, startRandom);
                        // skip paths that cannot reach this chunk
                        if (!path.misses(carving.midX(), carving.midZ())) {
                            // Kind 1 selects nether-style carving in Carving; any other replayable
                            // kind uses the aquifer-aware carving.
                            carving.carver(carver.config(), kind == 1);
                            carving.replay(path);
                            CARVES_REPLAYED.increment();
                        }
                    }
                }
            }
        } finally {
            blocks.unlock();
        }
        // Counted only when every source chunk was processed without an exception.
        CHUNKS_FAST.increment();
        return true;
    }
}
