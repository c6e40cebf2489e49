package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Per-hook gate for the feature collector.
 *
 * <p>Every hook's body is inspected for foreign mixins, and on a conflict the hook is
 * <em>disabled</em>. Force a hook with {@code -Dgeneratoraccelerator2.features.<hook>.force=true}.
 */
public final class FeatureTargets {
    private static final Logger LOGGER = Ga2Log.get("Compat");
    private static final Map<String, List<String>> FOREIGN = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> INSPECTED = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ALLOWED = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FORCED = new ConcurrentHashMap<>();
    private static final Map<String, Hook> HOOKS = new ConcurrentHashMap<>();

    /** The cached gate of one hook. */
    public static final class Hook {
        private final String name;
        private volatile byte allowed;

        private Hook(String name) {
            this.name = name;
        }

        /**
         * Resolved once, then one field load: 0 = unresolved, 1 = allowed, 2 = not allowed.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean allowed() {
            byte a = this.allowed;
            // Once resolved, one volatile read decides. The cached byte may be reset to 0 by
            // record, which forces a fresh decision.
            if (a != 0) {
                return a == 1;
            }
            Boolean known = ALLOWED.get(name);
            if (known != null) {
                // Caches a decision another thread already stored in ALLOWED.
                allowed = known ? (byte) 1 : 2;
                return known;
            }
            return FeatureTargets.allowed(name);
        }
    }

    public static final String REGION = "regionCache";
    public static final String PLACEMENT = "placementPipeline";
    public static final String DECORATION = "decoration";
    public static final String PLACEMENT_FILTERS = "placementFilters";
    public static final String PLACEMENT_REPEATS = "placementRepeats";
    public static final String REGION_READS = "regionReads";
    public static final String PLACEMENT_LAYERS = "placementLayers";
    public static final String FEATURE_HELPERS = "featureHelpers";
    public static final String REGION_READS_UNCHANGED = "regionReadsUnchanged";
    public static final String PREDICATE_CALLS = "predicateCalls";
    public static final String CLIMATE = "climate";

    private FeatureTargets() {
    }

    /**
     * The cached gate for one hook.
     */
    public static Hook hook(String hook) {
        // One Hook per name, shared by all callers.
        return HOOKS.computeIfAbsent(hook, Hook::new);
    }

    /**
     * The force flag, read once and memoised; JVM -D flags do not change at runtime.
     */
    private static boolean forced(String hook) {
        Boolean forced = FORCED.get(hook);
        if (forced == null) {
            // Boolean.getBoolean is true only for the exact text "true", ignoring case; an absent
            // property is false.
            forced = Boolean.getBoolean(forceProperty(hook));
            FORCED.put(hook, forced);
        }
        return forced;
    }

    public static String modifierKey(String internalName) {
        String name = Names.mojangClass(internalName);
        // Keeps the simple class name after the last slash, e.g. "a/b/CountPlacement" gives
        // "placement.CountPlacement".
        return "placement." + name.substring(name.lastIndexOf('/') + 1);
    }

    public static String compatKey(String hook) {
        return "features." + hook;
    }

    /**
     * Known mixins sharing a hook's body, grouped by hook.
     */
    private static final Map<String, List<String>> HANDLED = new ConcurrentHashMap<>();

    /** Known mixins are kept as handled; any other mixin is recorded as foreign. */
    public static void recordChanges(String hook, List<MergedMethods.Change> changes) {
        Map<String, List<String>> byMixin = new LinkedHashMap<>();
        for (MergedMethods.Change c : changes) {
            // Keeps the method name before "(", dropping the descriptor. A method string with no
            // "(" would throw here.
            byMixin.computeIfAbsent(c.mixin(), k -> new ArrayList<>())
                    .add(c.method().substring(0, c.method().indexOf('(')));
        }
        List<String> foreign = new ArrayList<>();
        for (var e : byMixin.entrySet()) {
            // A mixin is known only when the lookup matches its name and the methods it changes
            // for this hook.
            KnownMixins.Entry known = KnownMixins.find(compatKey(hook), e.getKey(), e.getValue());
            if (known == null) {
                foreign.add(e.getKey());
                continue;
            }
            // Merges without duplicates, so recording the same mixin twice keeps one entry.
            HANDLED.merge(hook, List.of(e.getKey()),
                    (a, b) -> Stream.concat(a.stream(), b.stream()).distinct().toList());
            LOGGER.info("feature hook '{}' shared with {} ({}) -> kept, emulated: {}",
                    hook, e.getKey(), known.modId(), known.what());
        }
        // Runs even when every mixin was known, so an empty foreign list still marks the hook
        // inspected.
        record(hook, foreign);
    }

    /** The mixins a hook accepted, as {@code recordChanges} sorted them. */
    public static List<String> handledMixins(String hook) {
        return HANDLED.getOrDefault(hook, Collections.emptyList());
    }

    public static Map<String, List<String>> allHandled() {
        return Collections.unmodifiableMap(HANDLED);
    }

    public static void record(String hook, List<String> foreignMixins) {
        if (!foreignMixins.isEmpty()) {
            // Cumulative: repeated records for the same hook are merged, not overwritten.
            FOREIGN.merge(hook, List.copyOf(foreignMixins),
                    (a, b) -> Stream.concat(a.stream(), b.stream()).distinct().toList());
            if (forced(hook)) {
                LOGGER.warn("feature hook '{}' conflicts with {} -> kept (forced: -D{}=true)",
                        hook, foreignMixins, forceProperty(hook));
            } else {
                LOGGER.warn("feature hook '{}' conflicts with {} -> disabled (force: -D{}=true)",
                        hook, foreignMixins, forceProperty(hook));
            }
        }
        // Marked inspected even with no conflicts, which lets allowed() decide instead of
        // returning false.
        INSPECTED.put(hook, Boolean.TRUE);
        // Drops the cached decision so new foreign mixins take effect on the next read.
        ALLOWED.remove(hook);
        // Reset the cached gate so the next read re-decides.
        Hook h = HOOKS.get(hook);
        if (h != null) {
            h.allowed = 0;
        }
    }

    public static String forceProperty(String hook) {
        return "generatoraccelerator2.features." + hook + ".force";
    }

    /**
     * Whether a hook may be collected. {@code false} until the body has been inspected, unless forced.
     */
    public static boolean allowed(String hook) {
        Boolean known = ALLOWED.get(hook);
        if (known != null) {
            return known;
        }
        boolean forced = forced(hook);
        // An uninspected hook stays off unless forced, and that false result is not cached.
        if (!forced && !INSPECTED.containsKey(hook)) {
            return false;
        }
        // Foreign mixins disable the hook; handled ones only need their adapters to be ready.
        boolean allowed = forced || !FOREIGN.containsKey(hook)
                && CompatAdapters.ready(compatKey(hook), handledMixins(hook));
        // The decision is cached until the next record for this hook, so adapter readiness is not
        // checked again.
        ALLOWED.put(hook, allowed);
        Hook handle = HOOKS.get(hook);
        if (handle != null) {
            handle.allowed = allowed ? (byte) 1 : 2;
        }
        return allowed;
    }

    public static boolean inspected(String hook) {
        return INSPECTED.containsKey(hook);
    }

    public static List<String> foreign(String hook) {
        return FOREIGN.getOrDefault(hook, Collections.emptyList());
    }

    public static Map<String, List<String>> allForeign() {
        return Collections.unmodifiableMap(FOREIGN);
    }
}
