package dev.milemex.generatoraccelerator2.logging;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CompatConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.slf4j.Logger;

/**
 * Worldgen and save-load warnings that can repeat many times from one source.
 *
 * <p>{@link CompatConfig#worldgenWarnings()} decides what becomes of them:
 * <ul>
 *   <li>{@code hidden} (default): the first of each source goes to debug, the
 *       rest is counted and reported at debug each minute and at shutdown.</li>
 *   <li>{@code once}: the first of each source is logged as a warning, the rest
 *       is counted and reported as a warning.</li>
 *   <li>{@code all}: every occurrence is logged.</li>
 * </ul>
 *
 * <p>At most {@value #MAX_SOURCES} sources are tracked per kind. The totals can
 * be added to a crash report.
 */
public final class RepeatedWarnings {

    private RepeatedWarnings() {
    }

    private static final Logger LOGGER = Ga2Log.get("Logs");

    /** Distinct sources tracked per kind; beyond that everything folds into {@value #OTHER}. */
    private static final int MAX_SOURCES = 256;

    /** The source name overflow is folded into. */
    private static final String OTHER = "other";

    /** How often the per-source counts are reported. */
    private static final long REPORT_NANOS = 60_000_000_000L;

    /**
     * What a warning happened about.
     */
    public enum Kind {
        FAR_WRITE("far-chunk writes"),
        POI_MISMATCH("POI data mismatches"),
        MISSING_BLOCK_ENTITY("block entities read before they were made"),
        DUMMY_BLOCK_ENTITY("placeholder block entities on blocks without one"),
        FAILED_BLOCK_ENTITY("block entities that failed to load");

        /** What the reports call it. */
        final String what;

        Kind(String what) {
            this.what = what;
        }
    }

    /**
     * How much of the warnings is logged.
     */
    public enum Mode {HIDDEN, ONCE, ALL}

    /**
     * What {@link #decide} tells its call site.
     */
    public enum Decision {
        /** Log the line as warning. */
        LOG,
        /** Log it at debug: the first of its source while warnings are hidden. */
        DEBUG,
        /** Don't log it; it was counted instead. */
        COUNT
    }

    /**
     * Counters of one source.
     */
    private static final class Count {
        /** Repeats since the last report. */
        final AtomicLong repeats = new AtomicLong();

        /** Everything since the server started. */
        final AtomicLong total = new AtomicLong();
    }

    /** Which sources of a kind already spoke, with their counters. */
    private static final Map<Kind, Map<String, Count>> COUNTS = new EnumMap<>(Kind.class);

    static {
        for (Kind kind : Kind.values()) {
            COUNTS.put(kind, new ConcurrentHashMap<>());
        }
    }

    /** When the counts were last reported. */
    private static volatile long lastReport = System.nanoTime();

    /** The config value {@link #mode} was parsed from. */
    private static volatile String modeName;

    /** The parse of {@link #modeName}. */
    private static volatile Mode mode = Mode.HIDDEN;

    /**
     * @return the configured mode, parsed again whenever the config value changes.
     */
    public static Mode mode() {
        String name = CompatConfig.worldgenWarnings();
        // Compared with the raw config value, so an unchanged setting skips the parse; any value
        // other than "once" or "all", after trimming and lowercasing, means hidden.
        if (!name.equals(modeName)) {
            Mode parsed = switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "once" -> Mode.ONCE;
                case "all" -> Mode.ALL;
                default -> Mode.HIDDEN;
            };
            // Mode is written before modeName, so a thread that sees the new name also sees its
            // parse.
            mode = parsed;
            modeName = name;
        }
        return mode;
    }

    /**
     * Whether this line belongs in the log, counting it otherwise.
     *
     * @return {@link Decision#COUNT} for a line that must not be logged at all.
     */
    public static Decision decide(Kind kind, String source) {
        Mode m = mode();
        if (m == Mode.ALL) {
            return Decision.LOG;
        }

        // The map of every kind is made in the static block, so this lookup is never null.
        Map<String, Count> counts = COUNTS.get(kind);
        Count count = counts.get(source);
        boolean first = false;
        if (count == null) {
            // The size check and the insert are separate steps, so concurrent callers can push a
            // kind slightly past MAX_SOURCES before overflow starts folding into OTHER.
            if (counts.size() >= MAX_SOURCES) {
                // The first line of the overflow bucket is counted as a repeat, never logged as a
                // first.
                count = counts.computeIfAbsent(OTHER, s -> new Count());
            } else {
                Count made = new Count();
                // putIfAbsent settles a race between two threads seeing the same new source: only
                // the thread whose Count went in treats the line as the first.
                count = counts.putIfAbsent(source, made);
                if (count == null) {
                    count = made;
                    first = true;
                }
            }
        }
        // Total counts every line, the first included, for the crash report; repeats below leave
        // out the first.
        count.total.incrementAndGet();
        if (first) {
            return m == Mode.ONCE ? Decision.LOG : Decision.DEBUG;
        }
        count.repeats.incrementAndGet();
        return Decision.COUNT;
    }

    /**
     * Logs an slf4j line at debug, for {@link Decision#DEBUG}.
     */
    public static void debug(String format, Object... args) {
        LOGGER.debug(format, args);
    }

    /**
     * @return repeats since the last report, {@code -1} if the source had not counted.
     */
    public static long repeats(Kind kind, String source) {
        // The source is looked up unchanged, so a source folded into OTHER reads as -1 here.
        Count count = COUNTS.get(kind).get(source);
        return count == null ? -1 : count.repeats.get();
    }

    /**
     * Reports the counts once a minute.
     */
    public static void tick() {
        long now = System.nanoTime();
        // The difference of nanoTime values is compared rather than absolute times, so it stays
        // correct when nanoTime wraps.
        if (now - lastReport >= REPORT_NANOS) {
            lastReport = now;
            report();
        }
    }

    /**
     * The final report, then reset: the next world starts with empty counts.
     */
    public static void serverStopped() {
        report();
        for (Map<String, Count> counts : COUNTS.values()) {
            counts.clear();
        }
        lastReport = System.nanoTime();
    }

    /**
     * Reports the repeats per kind with their top sources and restarts those counters.
     */
    private static void report() {
        // Every mode except once reports at debug, so ALL, where lines are never counted, would
        // only report what was counted before a switch.
        boolean hidden = mode() != Mode.ONCE;
        for (Kind kind : Kind.values()) {
            // getAndSet(0) reads and restarts each counter in one step, so a repeat arriving
            // during the report goes into the next report and is never lost.
            String sources = describe(kind, c -> c.repeats.getAndSet(0));
            if (sources == null) {
                continue;
            }
            if (hidden) {
                LOGGER.debug("{}: {} -> not logged (worldgenWarnings in compat.toml)", kind.what, sources);
            } else {
                LOGGER.warn("{}: {} -> first of each source logged (all: worldgenWarnings = \"all\" in compat.toml)", kind.what, sources);
            }
        }
    }

    /**
     * For a crash report: all counted events since the server started.
     *
     * @return {@code null} for none.
     */
    public static String crashDetails() {
        StringBuilder out = new StringBuilder();
        for (Kind kind : Kind.values()) {
            String sources = describe(kind, c -> c.total.get());
            if (sources != null) {
                out.append("\n\t\t").append(kind.what).append(": ").append(sources);
            }
        }
        // Returns null rather than an empty string when no kind has counted anything.
        return out.isEmpty() ? null : out.toString();
    }

    /**
     * One count line: the total, then the top five sources, largest first, each
     * read via {@code take}.
     *
     * @return {@code null} for a kind with nothing counted.
     */
    private static String describe(Kind kind, ToLongFunction<Count> take) {
        List<Map.Entry<String, Long>> sources = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, Count> e : COUNTS.get(kind).entrySet()) {
            long n = take.applyAsLong(e.getValue());
            // Sources with nothing new since the last report are left out, so a kind with only
            // such sources returns null.
            if (n > 0) {
                sources.add(Map.entry(e.getKey(), n));
                total += n;
            }
        }
        if (total == 0) {
            return null;
        }
        // The sort is by count, largest first; equal counts keep no set order.
        sources.sort(Map.Entry.<String, Long>comparingByValue().reversed());

        // For example, a total of 12345 is shown as "12,345 [" whatever the default locale.
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT, "%,d [", total));
        for (int i = 0; i < Math.min(5, sources.size()); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(sources.get(i).getKey())
                    .append(" x").append(String.format(Locale.ROOT, "%,d", sources.get(i).getValue()));
        }
        // With 8 sources this appends ", 3 more sources" after the top five.
        if (sources.size() > 5) {
            out.append(", ").append(sources.size() - 5).append(" more sources");
        }
        return out.append(']').toString();
    }

    /**
     * The name of what is being generated, as a source for the counts: a
     * {@code ResourceKey[registry / id]} is shortened to its id, other names are
     * returned unchanged.
     *
     * @param currentlyGenerating {@code null} for none.
     */
    public static String generating(Supplier<String> currentlyGenerating) {
        if (currentlyGenerating == null) {
            return null;
        }
        String name = currentlyGenerating.get();
        int slash = name.lastIndexOf(" / ");
        // For example, "ResourceKey[minecraft:worldgen/structure / minecraft:village]" gives
        // "minecraft:village"; a name missing any of the three markers comes back unchanged.
        if (name.startsWith("ResourceKey[") && slash >= 0 && name.endsWith("]")) {
            return name.substring(slash + 3, name.length() - 1);
        }
        return name;
    }
}
