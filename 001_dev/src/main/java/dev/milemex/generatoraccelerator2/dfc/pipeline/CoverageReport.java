package dev.milemex.generatoraccelerator2.dfc.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.Logger;

/**
 * Thread-safe coverage tracking for GA2/DFC. Every density function is classified at
 * lower/lift time:
 * <ul>
 *   <li>{@link Kind#LOWERED_BY_API} / {@link Kind#LIFTED} — handled by the IR;</li>
 *   <li>{@link Kind#PENDING_PORT} — NoiseChunk-stateful wrapper markers, executed exactly through
 *       the vanilla wrapper;</li>
 *   <li>{@link Kind#FALLBACK} — no IR support;</li>
 *   <li>{@link Kind#INTERPRETER} — a whole root routed to the interpreter.</li>
 * </ul>
 */
public final class CoverageReport {

    public enum Kind { LOWERED_BY_API, LIFTED, FALLBACK, INTERPRETER, PENDING_PORT }

    public static final class Entry {
        public final Kind kind;
        public final String className;
        public final String modId;
        public final String root;
        public final String path;
        public final String reason;
        /**
         * The count is atomic so several threads can record against one shared entry while it is
         * being merged.
         */
        public final AtomicLong count = new AtomicLong();

        Entry(Kind kind, String className, String modId, String root, String path, String reason) {
            this.kind = kind;
            this.className = className;
            this.modId = modId;
            this.root = root;
            this.path = path;
            this.reason = reason;
        }

        public String line() {
            return kind + " " + className + " [mod=" + modId + "] at " + root + path + " x" + count.get()
                    + (reason.isEmpty() ? "" : " : " + reason);
        }
    }

    /**
     * The process-wide tracker only gains entries; each compile merges its own report into it.
     */
    private static final CoverageReport GLOBAL = new CoverageReport();

    /** The process-wide tracker (merged results of every compile). */
    public static CoverageReport global() {
        return GLOBAL;
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public void unsupported(DensityFunction fn, String root, String path, String reason) {
        add(Kind.FALLBACK, fn, root, path, reason);
    }

    public void lowered(DensityFunction fn, String root, String path) {
        add(Kind.LOWERED_BY_API, fn, root, path, "");
    }

    public void lifted(DensityFunction fn, String root, String path) {
        add(Kind.LIFTED, fn, root, path, "");
    }

    /** A NoiseChunk-stateful wrapper marker compiled as IR and executed exactly through the wrapper. */
    public void statefulMarker(DensityFunction marker, String root, String kind) {
        statefulMarker(marker, root, kind, "");
    }

    /** Same, with the concrete blocker (e.g. "its child reads y (...)") appended to the line. */
    public void statefulMarker(DensityFunction marker, String root, String kind, String why) {
        String reason = "vanilla NoiseChunk wrapper (exact)"
                + (why.isEmpty() ? "; no emulation yet" : ": " + why);
        // The key uses the marker kind and the reason rather than the marker instance, so markers
        // with the same blocker merge into one line; root stays as the first one recorded.
        entries.computeIfAbsent("stateful:" + kind + ":" + why,
                        k -> new Entry(Kind.PENDING_PORT, "stateful " + kind + " marker", "minecraft",
                                root, "/", reason))
                .count.incrementAndGet();
    }

    /** A program failed to build → this root runs on the exact interpreter or vanilla path. */
    public void interpreterRouted(String root, String reason) {
        // One entry per root name, and only the first reason is kept; later failures for that root
        // just increase the count.
        entries.computeIfAbsent("root:" + root,
                        k -> new Entry(Kind.INTERPRETER, root, "minecraft", root, "/", reason))
                .count.incrementAndGet();
    }

    private void add(Kind kind, DensityFunction fn, String root, String path, String reason) {
        String cls = fn.getClass().getName();
        // Keyed by kind and class, so every use of one class shares one entry whose root and path
        // come from the first occurrence.
        entries.computeIfAbsent(kind + ":" + cls,
                        k -> new Entry(kind, cls, ModOrigin.modIdOf(fn.getClass()), root, path, reason))
                .count.incrementAndGet();
    }

    /** True when some function fell back OR some root runs on the interpreter. */
    public boolean hasFallbacks() {
        return entries.values().stream()
                .anyMatch(e -> e.kind == Kind.FALLBACK || e.kind == Kind.INTERPRETER);
    }

    public List<Entry> entries() {
        // Returns a snapshot copy that callers may hold while other threads keep adding entries.
        return new ArrayList<>(entries.values());
    }

    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            out.add(e.line());
        }
        if (out.isEmpty()) {
            out.add("all compiled, no fallbacks");
        }
        return out;
    }

    public void logSummary(Logger log, String what) {
        boolean bad = false;
        for (Entry e : entries.values()) {
            if (e.kind == Kind.FALLBACK || e.kind == Kind.INTERPRETER) {
                bad = true;
                log.warn("{}: {}", what, e.line());
            } else {
                log.info("{}: {}", what, e.line());
            }
        }
        if (!bad) {
            log.info("{}: all compiled, no fallbacks", what);
        }
    }

    public void mergeInto(CoverageReport target) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry src = e.getValue();
            // Entries missing from the target are copied with the source's metadata, and counts
            // are added. Example: 3 in this report plus 5 in the global tracker gives 5+3=8.
            Entry dst = target.entries.computeIfAbsent(e.getKey(),
                    k -> new Entry(src.kind, src.className, src.modId, src.root, src.path, src.reason));
            dst.count.addAndGet(src.count.get());
        }
    }
}
