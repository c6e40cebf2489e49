/*
 * Keeps a static registry, keyed by hook key, of the foreign mixins merged into each hook's
 * target, and decides from it whether GA2 may take the hook. recordChanges or record must run for
 * a key before allowed can return true, unless the key's force system property is set. Known
 * foreign mixins go into HANDLED and unknown ones into FOREIGN. record marks the key inspected and
 * clears the cached answers in ALLOWED and in any Hook handle, so the next query recomputes. Hook
 * handles copy those answers into volatile bytes, so hot paths usually read a field instead of a
 * map.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * One source of truth for compat hooks: which foreign mixins share each hook's target,
 * and whether GA2 may take the hook.
 */
public final class HookTargets {
    private static final Logger LOGGER = Ga2Log.get("Compat");

    private HookTargets() {}

    /** A hook. Cached per key so the hot path never looks up a string. */
    public static final class Hook {
        private final String key;
        private volatile byte allowed; // 0 undecided, 1 yes, 2 no
        /**
         * Uses the same encoding as allowed: 0 means not yet computed, 1 means true, 2 means
         * false.
         */
        private volatile byte unchanged;

        private Hook(final String key) { this.key = key; }

        /**
         * Reads the byte first, then ALLOWED, then falls back to the static allowed(String), which
         * fills the byte when it caches a result. When a key is neither inspected nor forced, that
         * method returns false without caching, so the byte stays 0 and the question is asked
         * again until record runs.
         */
        public boolean allowed() {
            byte a = this.allowed;
            if (a != 0) return a == 1;
            final Boolean live = ALLOWED.get(this.key);
            if (live != null) { this.allowed = live ? (byte) 1 : (byte) 2; return live; }
            return HookTargets.allowed(this.key);
        }

        /**
         * The answer is cached even before the key is inspected. Only record resets the byte to 0,
         * so a Hook that was read early reports the earlier value until then.
         */
        public boolean unchanged() {
            byte u = this.unchanged;
            if (u != 0) return u == 1;
            final boolean value = HookTargets.unchanged(this.key);
            this.unchanged = value ? (byte) 1 : (byte) 2;
            return value;
        }
    }

    /**
     * computeIfAbsent gives concurrent callers of hook(key) the same Hook instance, so a reset
     * made by record reaches every holder of the handle.
     */
    private static final Map<String, Hook> HOOKS = new ConcurrentHashMap<>();

    /** Stable per-hook handle for hot paths. */
    public static Hook hook(final String key) { return HOOKS.computeIfAbsent(key, Hook::new); }

    /** Foreign mixins merged into each hook's target. */
    private static final Map<String, List<String>> FOREIGN = new ConcurrentHashMap<>();

    /** Keys whose target has been inspected. */
    private static final Map<String, Boolean> INSPECTED = new ConcurrentHashMap<>();

    /** Result of {@link #allowed(String)}, cached once it stops depending on inspection. */
    private static final Map<String, Boolean> ALLOWED = new ConcurrentHashMap<>();

    /** Cached {@code -Dgeneratoraccelerator2.<key>.force} flags. */
    private static final Map<String, Boolean> FORCED = new ConcurrentHashMap<>();

    /**
     * Reads the system property once per key and keeps the value, so changing the property later
     * has no effect. The get and the put are not atomic, so two threads may both read the property
     * and store the same value.
     */
    private static boolean forced(final String key) {
        Boolean forced = FORCED.get(key);
        if (forced == null) {
            forced = Boolean.getBoolean(forceProperty(key));
            FORCED.put(key, forced);
        }
        return forced;
    }

    /**
     * Each constant is a hook key; forceProperty turns "noise.fill" into
     * "generatoraccelerator2.noise.fill.force".
     */
    public static final String SURFACE_ENTRY = "scheduling.surfaceEntry";
    public static final String SURFACE_STEP = "scheduling.surfaceStep";
    public static final String SURFACE_STEP_BODY = "scheduling.surfaceStepBody";
    public static final String CARVER_STEP = "scheduling.carverStep";

    public static final String CARVER_ENTRY = "carvers.applyCarvers";
    public static final String CARVER_REPLAY = "carvers.replay";
    public static final String CARVER_TOP_MATERIAL = "carvers.topMaterial";
    public static final String ZETA_CLUSTERS = "zeta.clusters";
    public static final String SUPPLEMENTARIES_BARNACLES = "supplementaries.barnacles";
    public static final String STRUCTURE_TEMPLATE_LOADS = "structures.templateLoads";
    public static final String STRUCTURE_JIGSAW_LISTS = "structures.jigsawLists";

    public static final String STATE_POI_SKIP = "state.poiSkip";

    public static final String SURFACE_BUILD = "surface.buildSurface";
    public static final String SURFACE_TOP_MATERIAL = "surface.topMaterial";
    public static final String SURFACE_BIOME_ZOOM = "surface.biomeZoom";
    public static final String BIOME_CLIMATE_SEARCH = "biomes.climateSearch";
    public static final String BIOME_PARAMETERS = "biomes.parameters";
    public static final String NOISE_FILL = "noise.fill";
    public static final String NOISE_FILL_STEPS = "noise.fillSteps";

    public static final String GPU_NOISE = "gpu.noise";
    public static final String GPU_BIOMES = "gpu.biomes";
    public static final String GPU_CLIMATE_POINTS = "gpu.climatePoints";
    public static final String GPU_TERRAIN = "gpu.terrain";
    public static final String GPU_SURFACE = "gpu.surface";
    public static final String TAG_BITS = "tags.bits";
    public static final String DIRECT_SETS = "tags.directSets";
    public static final String REGION_HEIGHTS = "features.regionHeights";
    public static final String BIOME_ANSWERS = "biomes.regionAnswers";

    public static final String SECTION_WRITE = "state.sectionWrite";
    public static final String SECTION_WRITE_UNLOCKED = "state.sectionWriteUnlocked";
    public static final String PALETTE_COPY = "state.paletteCopy";
    public static final String PALETTE = "state.palette";
    public static final String FLUID_EMPTY = "state.fluidEmpty";
    public static final String FLUID_POST_PROCESS = "fluids.postProcess";

    public static final String CHUNK_HEIGHTS = "state.chunkHeights";
    public static final String FULL_BLOCK_SHAPE = "state.fullBlockShape";
    public static final String NOISE_FILL_STATE = "noise.fillState";
    public static final String NOISE_MATERIAL_RULES = "noise.materialRules";
    public static final String NOISE_VEIN_RULE = "noise.veinRule";
    public static final String NOISE_SECTION_WRITES = "noise.sectionWrites";
    public static final String STRUCTURE_TEMPLATE_CLIP = "structures.templateClip";
    public static final String STRUCTURE_TEMPLATE_CAPPED = "structures.templateCapped";
    public static final String STRUCTURE_FOSSIL_PROBE = "structures.fossilProbe";
    public static final String STRUCTURE_RING_BOUND = "structures.ringBound";
    public static final String STRUCTURE_HEIGHT_PROBE = "structures.heightProbe";
    public static final String NOISE_FLUID_PICKER = "noise.fluidPicker";

    public static final String STORAGE_PACK = "storage.pack";
    public static final String STORAGE_REGION_SYNC = "storage.regionSync";
    public static final String STORAGE_REGION_WRITE = "storage.regionWrite";
    public static final String STORAGE_OLD_CHUNK_SCAN = "storage.oldChunkScan";
    public static final String STORAGE_PRECOMPRESS = "storage.precompress";
    public static final String STORAGE_SECTION_CODEC = "storage.sectionCodec";
    public static final String STORAGE_PARALLEL_READ = "storage.parallelRead";
    public static final String STORAGE_FAST_PALETTES = "storage.fastPalettes";

    public static final String CHUNK_PACKET_PREP = "chunkLoad.packetPrep";
    public static final String CHUNK_ENTITY_BUDGET = "chunkLoad.entityBudget";
    public static final String CHUNK_PRESENT_OFF_THREAD = "chunkLoad.presentOffThread";

    public static final String LIGHT_ENGINE = "light.engine";
    public static final String LIGHT_SOURCES = "light.sources";
    public static final String LIGHT_PARALLEL = "light.parallel";
    public static final String LIGHT_PUBLISH = "light.publish";
    public static final String LIGHT_TASKS = "light.tasks";
    public static final String LIGHT_LAYERS = "light.layers";

    public static final String JOIN_SPAWN_WAIT = "join.spawnWait";

    /**
     * Known foreign changes for each key, read by handled, handledMixins and allHandled.
     */
    private static final Map<String, List<Handled>> HANDLED = new ConcurrentHashMap<>();

    /**
     * These two names equal the members of FILL_STEP_MIXINS.
     */
    public static final String YUNG_NOISE_CHUNK = "com.yungnickyoung.minecraft.yungsapi.mixin.NoiseChunkMixin";
    public static final String IRONS_NOISE_CHUNK = "io.redspace.ironsspellbooks.mixin.NoiseChunkMixin";

    /** A foreign mixin change on a hook that GA2 knows and emulates. */
    public record Handled(String mixin, String method, int at, KnownMixins.Entry entry) { }

    /** Splits merged changes into known (emulated) mixins and foreign ones, then records the foreign ones. */
    public static void recordChanges(final String key, final List<MergedMethods.Change> changes) {
        // LinkedHashMap groups the changes by mixin class and keeps first-seen order, so the
        // foreign list passed to record follows the order of the changes.
        final Map<String, List<MergedMethods.Change>> byMixin = new LinkedHashMap<>();
        for (final MergedMethods.Change c : changes) {
            byMixin.computeIfAbsent(c.mixin(), k -> new ArrayList<>()).add(c);
        }
        final List<String> foreign = new ArrayList<>();
        for (final Map.Entry<String, List<MergedMethods.Change>> e : byMixin.entrySet()) {
            // Cuts each method descriptor at its first '(' so "foo(I)V" becomes "foo". Every
            // change's method must contain '(', because indexOf returning -1 would make substring
            // throw.
            final KnownMixins.Entry known = KnownMixins.find(key, e.getKey(),
                    e.getValue().stream().map(c -> c.method().substring(0, c.method().indexOf('('))).toList());
            if (known == null) {
                foreign.add(e.getKey());
                continue;
            }
            // Each change of a matched mixin becomes a Handled record that carries the same Entry.
            final List<Handled> handled = e.getValue().stream()
                    .map(c -> new Handled(c.mixin(), c.method(), c.at(), known)).toList();
            // On the first call for a key the list is stored as given. Later calls join it with
            // the stored list and sort the whole list by at, ascending.
            HANDLED.merge(key, handled, (a, b) -> Stream.concat(a.stream(), b.stream())
                    .sorted(Comparator.comparingInt(Handled::at)).toList());
            LOGGER.info("hook '{}' shared with {} ({}) -> kept, emulated: {}", key, e.getKey(), known.modId(), known.what());
        }
        // record runs even when foreign is empty, because that call is what marks the key
        // inspected and clears its caches.
        record(key, foreign);
    }

    public static List<Handled> handled(final String key) { return HANDLED.getOrDefault(key, Collections.emptyList()); }

    /**
     * Returns the distinct mixin names in the order of the handled list; allowed passes this to
     * CompatAdapters.ready.
     */
    public static List<String> handledMixins(final String key) {
        return handled(key).stream().map(Handled::mixin).distinct().toList();
    }

    public static java.util.Map<String, List<Handled>> allHandled() { return Collections.unmodifiableMap(HANDLED); }

    /** Mixins that wrap noise-chunk fluid steps. GA2 runs those steps in its shared fill; see {@link #fillStateKnown}. */
    private static final Set<String> FILL_STEP_MIXINS = Set.of(
            "com.yungnickyoung.minecraft.yungsapi.mixin.NoiseChunkMixin",
            "io.redspace.ironsspellbooks.mixin.NoiseChunkMixin");

    /** True when the foreign mixins on {@link #NOISE_FILL_STATE} are all fill-step mixins. */
    public static boolean fillStateKnown() {
        // An empty foreign list returns false, so the answer is true only when at least one mixin
        // is recorded and all of them are fill-step mixins.
        final List<String> foreign = foreign(NOISE_FILL_STATE);
        return !foreign.isEmpty() && FILL_STEP_MIXINS.containsAll(foreign);
    }

    /**
     * Records the foreign mixins merged into a hook's target and resets its cached answers.
     * A conflicting key is only taken over when forced.
     *
     * @param foreignMixins other mods mixing into this hook's target.
     */
    public static void record(final String key, final List<String> foreignMixins) {
        try {
            // This case stores the mixins in FOREIGN and logs at info level instead of warning.
            // Storing them in FOREIGN still makes allowed and unchanged return false for this key,
            // while fillStateKnown returns true.
            if (key.equals(NOISE_FILL_STATE) && !foreignMixins.isEmpty()
                    && FILL_STEP_MIXINS.containsAll(foreignMixins) && !forced(key)) {
                // merge joins the new list with any earlier one and removes duplicates, so
                // repeated record calls for one key collect the mixins. List.copyOf throws on null
                // elements.
                FOREIGN.merge(key, List.copyOf(foreignMixins),
                        (a, b) -> Stream.concat(a.stream(), b.stream()).distinct().toList());
                LOGGER.info("hook '{}' shared with {} -> kept, fluid steps run in GA2 fill (chunks with their structures)",
                        key, foreignMixins);
                return;
            }
            if (!foreignMixins.isEmpty()) {
                FOREIGN.merge(key, List.copyOf(foreignMixins),
                        (a, b) -> Stream.concat(a.stream(), b.stream()).distinct().toList());
                // Forcing only changes the log line here; the conflict is still stored, and
                // allowed returns true for the key because forced is checked first.
                if (forced(key)) {
                    LOGGER.warn("hook '{}' conflicts with {} -> kept (forced: -D{}=true)",
                            key, foreignMixins, forceProperty(key));
                } else {
                    LOGGER.warn("hook '{}' conflicts with {} -> disabled (force: -D{}=true)",
                            key, foreignMixins, forceProperty(key));
                }
            }
        } finally {
            // Runs in finally, so the early return and any exception also mark the key inspected
            // and drop its cached answers.
            INSPECTED.put(key, Boolean.TRUE);
            ALLOWED.remove(key);
            final Hook h = HOOKS.get(key);
            // Setting both bytes to 0 makes the next Hook.allowed and Hook.unchanged calls
            // recompute from the new FOREIGN state.
            if (h != null) { h.allowed = 0; h.unchanged = 0; }
        }
    }

    /** The per-hook take-it-back property, stated where the warning prints. */
    public static String forceProperty(final String key) { return "generatoraccelerator2." + key + ".force"; }

    /**
     * A hook is taken when it is known safe. Undecided hooks are not taken unless forced.
     */
    public static boolean allowed(final String key) {
        // A cached answer is returned as is; record is the only code that clears it.
        final Boolean cached = ALLOWED.get(key);
        if (cached != null) return cached;
        final boolean forced = forced(key);
        // An unforced key that has not been inspected yet returns false and is not cached, so a
        // later record call can still make it true.
        if (!forced && !INSPECTED.containsKey(key)) return false;
        // Forcing wins over a conflict. Otherwise the hook needs no entry in FOREIGN and
        // CompatAdapters.ready must accept it. For example, an inspected key with no foreign
        // mixins and a ready adapter gives true, and that result is then cached.
        final boolean allowed = forced || (!FOREIGN.containsKey(key)
                && CompatAdapters.ready(key, handledMixins(key)));
        ALLOWED.put(key, allowed);
        // Keeps the Hook's own cache coherent with ALLOWED.
        final Hook h = HOOKS.get(key);
        // Writes the same answer into the Hook byte so the handle's fast path agrees with ALLOWED.
        if (h != null) h.allowed = allowed ? (byte) 1 : (byte) 2;
        return allowed;
    }

    public static boolean unchanged(final String key) {
        // Does not check INSPECTED, so a key that was never recorded reports true.
        return forced(key) || !FOREIGN.containsKey(key);
    }

    public static boolean inspected(final String key) { return INSPECTED.containsKey(key); }

    /** Foreign mixins merged into this hook's target. Empty if none. */
    public static List<String> foreign(final String key) { return FOREIGN.getOrDefault(key, Collections.emptyList()); }

    public static java.util.Map<String, List<String>> allForeign() { return Collections.unmodifiableMap(FOREIGN); }

    public static List<String> undecided() {
        final List<String> out = new ArrayList<>();
        // Only keys created through hook() are scanned, so a key that was recorded but never
        // requested as a handle does not appear. The result is sorted by key.
        for (final String k : HOOKS.keySet()) if (!INSPECTED.containsKey(k) && !forced(k)) out.add(k);
        Collections.sort(out);
        return out;
    }
}
