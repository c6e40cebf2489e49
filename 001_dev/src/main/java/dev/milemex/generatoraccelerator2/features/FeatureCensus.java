package dev.milemex.generatoraccelerator2.features;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.gpu.Gpu;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.slf4j.Logger;

/**
 * Per-feature CPU attribution in the decoration step, on the running server.
 *
 * <p>Decoration time is counted per chunk and split into features and structures. Cost is bounded by
 * clocking one placement in sixteen and scaling up: the others pay one map lookup and one increment.
 * The report prints the top features and writes the full ranked list to a file.
 */
public final class FeatureCensus {
    private static final Logger LOGGER = Ga2Log.get("Features");

    /** -Dgeneratoraccelerator2.decorCensus=true starts it at boot instead of on command. */
    public static volatile boolean on = Boolean.getBoolean("generatoraccelerator2.decorCensus");

    /** One placement in this many is clocked. */
    private static final int SAMPLE = 1 << 4;

    /**
     * Weak keys let an unloaded level's entry be dropped. Compound operations still lock DIMS
     * explicitly, because the synchronized wrapper does not make computeIfAbsent or iteration
     * atomic.
     */
    private static final Map<ServerLevel, Dim> DIMS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Bumped by reset(); threads rehydrate their cache tables against it. */
    private static volatile int epoch;

    /** One feature in one dimension; counters are LongAdders since many threads increment them. */
    static final class Stat {
        final PlacedFeature feature;
        final LongAdder placements = new LongAdder();
        final LongAdder sampledNs = new LongAdder();
        final LongAdder samples = new LongAdder();

        Stat(PlacedFeature feature) {
            this.feature = feature;
        }

        /** Sampled time scaled to all placements; 0 until the first sample lands. */
        double estimatedNs() {
            long n = samples.sum();
            // Mean sampled time times all placements; for example, 4 samples totalling 2000 ns
            // over 64 placements gives 500 × 64 = 32000 ns.
            return n == 0 ? 0.0 : (double) sampledNs.sum() / n * placements.sum();
        }
    }

    static final class Dim {
        final WeakReference<ServerLevel> level;
        final String name;
        /**
         * Keyed by identity, so two equal but distinct PlacedFeature instances are counted
         * separately.
         */
        private final IdentityHashMap<PlacedFeature, Stat> stats = new IdentityHashMap<>();
        final LongAdder chunks = new LongAdder();
        final LongAdder decorationNs = new LongAdder();
        final LongAdder structureNs = new LongAdder();
        final LongAdder structurePlacements = new LongAdder();
        final LongAdder structureChunks = new LongAdder();

        Dim(ServerLevel level) {
            this.level = new WeakReference<>(level);
            this.name = level.dimension().identifier().toString();
        }

        /**
         * Synchronized because several threads can intern into the same dimension; the
         * thread-local cache keeps this lock off the hot path after the first lookup.
         */
        synchronized Stat intern(PlacedFeature pf) {
            return stats.computeIfAbsent(pf, Stat::new);
        }

        /** Snapshot for a report; the live Stats are mutated by the accounting threads. */
        synchronized List<Stat> stats() {
            return new ArrayList<>(stats.values());
        }
    }

    /**
     * Per-thread state: the dimension and the feature-to-stat cache ({@link #epoch} invalidates it on
     * reset) are resolved at chunk start, so the per-feature accounting stays lock-free.
     */
    private static final class Local {
        boolean active;
        Dim dim;
        int epoch;
        IdentityHashMap<PlacedFeature, Stat> cache = new IdentityHashMap<>();
        long t0;
        boolean structures;
        int tick;
        Stat timed;
        long timedAt;
    }

    private static final ThreadLocal<Local> LOCAL = ThreadLocal.withInitial(Local::new);

    /**
     * Locks on DIMS itself, so that creating an entry cannot interleave with reset clearing the
     * map.
     */
    private static Dim dim(ServerLevel level) {
        synchronized (DIMS) {
            return DIMS.computeIfAbsent(level, Dim::new);
        }
    }

    /** Start of a chunk's decoration: pins which chunk (and dimension) the placements below belong to. */
    public static void chunkStart(WorldGenLevel region) {
        if (!on) return;
        ServerLevel level = region.getLevel();
        Local l = LOCAL.get();
        // The epoch is read once so that comparing and storing it use the same value even if reset
        // runs concurrently.
        int e = epoch;
        // The dimension is re-resolved when this thread has never run, after a reset, or when it
        // moves to a different level. Otherwise its cached Stats could belong to a discarded Dim
        // or to another dimension.
        if (l.dim == null || l.epoch != e || l.dim.level.get() != level) {
            l.dim = dim(level);
            l.epoch = e;
            l.cache.clear();
        }
        l.active = true;
        l.structures = false;
        // Clears any clocked placement left from an earlier chunk, so a featureEnd that never
        // arrived cannot charge time to this chunk.
        l.timed = null;
        l.t0 = System.nanoTime();
    }

    /** End of a chunk's decoration: adds its whole decoration time (features + structures). */
    public static void chunkEnd() {
        Local l = LOCAL.get();
        // Does nothing when the census was off at chunkStart, so turning it on partway through a
        // chunk never adds a partial time.
        if (!l.active) return;
        l.active = false;
        Dim d = l.dim;
        // Includes feature and structure time, plus anything between placements; the report shows
        // the leftover as "rest".
        d.decorationNs.add(System.nanoTime() - l.t0);
        d.chunks.increment();
        if (l.structures) d.structureChunks.increment();
    }

    /** Before a placement runs: counts it and clocks one in {@link #SAMPLE}. */
    public static void featureStart(PlacedFeature pf) {
        Local l = LOCAL.get();
        if (!l.active) return;
        Stat s = l.cache.get(pf);
        if (s == null) {
            // First time this thread sees the feature in the current epoch: interning takes the
            // Dim lock once, then the result is cached locally.
            s = l.dim.intern(pf);
            l.cache.put(pf, s);
        }
        s.placements.increment();
        // The tick counts placements on this thread across chunks, so every sixteenth placement is
        // clocked. Its overflow wraps harmlessly because only the low bits are tested.
        if ((++l.tick & (SAMPLE - 1)) == 0) {
            // Only one placement is clocked at a time; a nested featureStart that hits the sample
            // would replace the outer one.
            l.timed = s;
            l.timedAt = System.nanoTime();
        }
    }

    /** After the placement returned: records its time if it was clocked. */
    public static void featureEnd() {
        Local l = LOCAL.get();
        Stat s = l.timed;
        if (s != null) {
            l.timed = null;
            s.sampledNs.add(System.nanoTime() - l.timedAt);
            s.samples.increment();
        }
    }

    /**
     * The structure-feature subtree is running on this thread; timed unsampled.
     *
     * @return a token for {@link #structureEnd} (0 = not counted: census off or outside a chunk)
     */
    public static long structureStart() {
        Local l = LOCAL.get();
        // A zero token marks "not counted". structureEnd relies on this, so a real nanoTime
        // reading of exactly 0 would be skipped too.
        if (!l.active) return 0;
        l.structures = true;
        return System.nanoTime();
    }

    public static void structureEnd(long t0) {
        if (t0 == 0) return;
        Dim d = LOCAL.get().dim;
        d.structureNs.add(System.nanoTime() - t0);
        d.structurePlacements.increment();
    }

    public static void reset() {
        synchronized (DIMS) {
            DIMS.clear();
            // Incremented under the DIMS lock, so a thread that sees the new epoch also resolves a
            // Dim from the cleared map.
            epoch++; // Threads rehydrate their cache tables against this
        }
    }

    /** One-line status. */
    public static String status() {
        long chunks = 0;
        synchronized (DIMS) {
            for (Dim d : DIMS.values()) chunks += d.chunks.sum();
        }
        return "decoration census " + (on ? "on" : "off") + ", " + chunks + " chunks counted";
    }

    /**
     * Renders the census: per-dimension decoration CPU, the top features, the structure share -- and
     * the full ranked list written to a file under the data directory.
     */
    public static void report(Consumer<String> out) {
        List<Dim> dims;
        synchronized (DIMS) {
            dims = new ArrayList<>(DIMS.values());
        }
        // Empty until the census has recorded at least one chunk start since boot or the last
        // reset.
        if (dims.isEmpty()) {
            out.accept(status() + ". Start it with /ga2 features census on, then generate chunks.");
            return;
        }
        for (Dim d : dims) {
            // A failure in one dimension is logged and printed, and the remaining dimensions are
            // still reported.
            try {
                report(d).forEach(out);
            } catch (RuntimeException e) {
                LOGGER.warn("census report of {} failed", d.name, e);
                out.accept(d.name + ": report failed: " + e);
            }
        }
    }

    private static List<String> report(Dim d) {
        ServerLevel level = d.level.get();
        List<String> lines = new ArrayList<>();
        long chunks = d.chunks.sum();
        // Also guards the per-chunk divisions below against dividing by zero.
        if (level == null || chunks == 0) return lines; // level unloaded or nothing counted yet

        List<Stat> stats = d.stats();
        double total = 0;
        Map<String, Double> byType = new HashMap<>();
        for (Stat s : stats) {
            double ns = s.estimatedNs();
            total += ns;
            byType.merge(type(s.feature), ns, Double::sum);
        }
        double decoration = d.decorationNs.sum();
        double structures = d.structureNs.sum();
        lines.add(String.format(Locale.ROOT,
            "%s: %d chunks, decoration %.2f ms/chunk (features %.2f, structures %.2f, rest %.2f); "
                + "structures in %.1f%% of chunks",
            d.name, chunks, decoration / chunks / 1e6, total / chunks / 1e6, structures / chunks / 1e6,
            Math.max(0, decoration - total - structures) / chunks / 1e6,
            pct(d.structureChunks.sum(), chunks)));

        stats.sort(Comparator.comparingDouble(Stat::estimatedNs).reversed());
        // The file gets the header line plus every row; chat gets only the first 15 rows and the
        // first 8 types.
        List<String> file = new ArrayList<>(lines);
        file.add("");
        file.add("share  ms/chunk  ns/placement  placements  feature  type");
        for (int i = 0; i < stats.size(); i++) {
            Stat s = stats.get(i);
            long k = s.samples.sum();
            String row = String.format(Locale.ROOT, "%5.1f%%  %.3f  %s  %d  %s  %s",
                pct(s.estimatedNs(), decoration),
                s.estimatedNs() / chunks / 1e6,
                k == 0 ? "-" : String.format(Locale.ROOT, "%.0f", (double) s.sampledNs.sum() / k),
                s.placements.sum(), name(level, s.feature), type(s.feature));
            file.add(row);
            if (i < 15) lines.add("  " + row);
        }
        file.add("");
        file.add("by feature type (share):");
        List<Map.Entry<String, Double>> types = new ArrayList<>(byType.entrySet());
        types.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        StringBuilder top = new StringBuilder("  by type:");
        for (int i = 0; i < types.size(); i++) {
            var e = types.get(i);
            String row = String.format(Locale.ROOT, "%s %.1f%%", e.getKey(), pct(e.getValue(), decoration));
            file.add("  " + row);
            if (i < 8) top.append(i == 0 ? " " : ", ").append(row);
        }
        lines.add(top.toString());

        Path f = Gpu.dataDir()
            .resolve("decor-census-" + d.name.replace(':', '_').replace('/', '_') + ".txt");
        try {
            Files.createDirectories(f.getParent());
            Files.write(f, file, StandardCharsets.UTF_8);
            lines.add("  full list: " + f);
        } catch (Exception e) {
            LOGGER.warn("{}: write failed", f, e);
        }
        LOGGER.info("decoration census {} -> {}", d.name, f);
        return lines;
    }

    private static String type(PlacedFeature pf) {
        Identifier key = BuiltInRegistries.FEATURE.getKey(pf.feature().value().feature());
        // Falls back to the class name for feature types missing from the registry.
        return key != null ? key.toString() : pf.feature().value().feature().getClass().getName();
    }

    /** Registry key for registered placed features; "inline ..." for the ones that were never registered. */
    private static String name(ServerLevel level, PlacedFeature pf) {
        Identifier key = level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE).getKey(pf);
        if (key != null) return key.toString();
        return pf.feature().unwrapKey()
            .map(k -> "inline " + k.identifier())
            .orElse("inline " + type(pf));
    }

    private static double pct(double part, double whole) {
        // Returns 0 for a zero or negative whole instead of producing NaN or infinity.
        return whole <= 0 ? 0 : 100.0 * part / whole;
    }
}
