package dev.milemex.generatoraccelerator2.features;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.config.ConfigSpec;
import dev.milemex.generatoraccelerator2.dfc.Compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Whether each feature-stage optimization may run, given its config switch,
 * the state of its hook ({@link FeatureTargets}) and, for the region cache,
 * whether a mod with its own chunk system is loaded.
 */
public final class FeaturesCompat {

    private FeaturesCompat() {}

    private static final Logger LOGGER = Ga2Log.get("Features");

    // Mods with their own chunk system; while one is loaded the region cache stays off unless forced.
    private static final Set<String> CHUNK_SYSTEM_MODS = Set.of("c2me", "moonrise");
    /**
     * Written before the checked flag; both are volatile, so a thread that sees the flag set also
     * sees the mod. Two threads racing the first check find the same answer and may each log it.
     */
    private static volatile String chunkSystemMod;
    private static volatile boolean chunkSystemChecked;

    /** The chunk-system mod that forces the region cache off, or {@code null}. */
    private static String chunkSystemMod() {
        // The loaded-mod check runs once; the result holds for the rest of the session.
        if (!chunkSystemChecked) {
            String found = null;
            // Set.of has no fixed iteration order, so with both mods loaded either id may be the
            // one reported.
            for (String id : CHUNK_SYSTEM_MODS) {
                if (Compat.isLoaded(id)) {
                    found = id;
                    break;
                }
            }
            chunkSystemMod = found;
            chunkSystemChecked = true;
            if (found != null) {
                LOGGER.warn("'{}' loaded -> region chunk cache off", found);
            }
        }
        return chunkSystemMod;
    }

    // ---- the passes

    private static final FeatureTargets.Hook REGION = FeatureTargets.hook("regionCache");
    private static final FeatureTargets.Hook REGION_READS = FeatureTargets.hook("regionReads");
    private static final FeatureTargets.Hook PLACEMENT_LAYERS = FeatureTargets.hook("placementLayers");
    private static final FeatureTargets.Hook PLACEMENT = FeatureTargets.hook("placementPipeline");
    private static final FeatureTargets.Hook FEATURE_HELPERS = FeatureTargets.hook("featureHelpers");

    private static final FeatureTargets.Hook DECORATION = FeatureTargets.hook("decoration");
    private static final FeatureTargets.Hook TREES = FeatureTargets.hook("trees");

    /**
     * The region chunk cache: its config, its hook, and no chunk-system mod
     * loaded unless the cache is forced on through its system property.
     */
    public static boolean regionCacheAllowed() {
        // The force property overrides only the chunk-system check; the config switch and hook
        // still have to allow the cache.
        return FeaturesConfig.regionCache() && REGION.allowed()
            && (chunkSystemMod() == null || Boolean.getBoolean(FeatureTargets.forceProperty("regionCache")));
    }

    /** Region reads answered from the resolved chunks; needs the region cache. */
    public static boolean regionReadsAllowed() {
        // Region reads need the resolved chunks, so they are off whenever the region cache is off.
        return FeaturesConfig.regionReads() && regionCacheAllowed() && REGION_READS.allowed();
    }

    /** The placement layers; gated by their hook only. */
    public static boolean placementLayersAllowed() {
        return PLACEMENT_LAYERS.allowed();
    }

    /** The explicit placement pipeline: its config and its hook. */
    public static boolean placementPipelineAllowed() {
        return FeaturesConfig.placementPipeline() && PLACEMENT.allowed();
    }

    /** A fast path's per-feature switch, hook state ({@link FeatureTargets}), and the shared {@code featureHelpers} guard. */
    public static boolean fastPathAllowed(String name) {
        // Looks the switch and hook up by name on each call; the FastPath constants below do this
        // lookup once.
        return FeaturesConfig.fastPath(name) && FeatureTargets.allowed(name) && FEATURE_HELPERS.allowed();
    }

    // A fast path's config switch and hook, looked up once by name.
    public static final class FastPath {
        private final ConfigSpec.BooleanValue config;
        private final FeatureTargets.Hook hook;

        private FastPath(String name) {
            this.config = FeaturesConfig.FAST_PATHS.get(name);
            this.hook = FeatureTargets.hook(name);
        }

        /** The user switch, the hook state, and the shared {@code featureHelpers} guard. */
        public boolean allowed() {
            // A name with no config entry counts as switched on, matching fastPath(String).
            return (config == null || FeaturesConfig.on(config)) && hook.allowed() && FeaturesCompat.FEATURE_HELPERS.allowed();
        }
    }

    public static final FastPath ORE = new FastPath("ore");
    public static final FastPath GEODE = new FastPath("geode");
    public static final FastPath DISK = new FastPath("disk");
    public static final FastPath SPRING = new FastPath("spring");
    public static final FastPath SNOW_AND_FREEZE = new FastPath("snowAndFreeze");
    public static final FastPath SEAGRASS = new FastPath("seagrass");
    public static final FastPath KELP = new FastPath("kelp");
    public static final FastPath MULTIFACE = new FastPath("multiface");
    public static final FastPath MONSTER_ROOM = new FastPath("monsterRoom");
    public static final FastPath SIMPLE_BLOCK = new FastPath("simpleBlock");
    public static final FastPath SCULK = new FastPath("sculk");
    public static final FastPath REPLACE_BLOBS = new FastPath("replaceBlobs");

    // ---- decoration

    /** The single-value biome palette handed over at decoration setup: its config and its hook. */
    public static boolean decorationAllowed() {
        return FeaturesConfig.decorationSetup() && DECORATION.allowed();
    }

    /** The transcribed TreeFeature code: its config and its hook. */
    public static boolean treesAllowed() {
        return FeaturesConfig.trees() && TREES.allowed();
    }

    // ============================================================ report

    /** One {@code hook: active (reason)} line per optimization, for the {@code features report} command. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        // Only regionCache passes a mod name, so the "mod present" reason can only show up on its
        // line.
        out.add(line("regionCache", regionCacheAllowed(), FeaturesConfig.regionCache(), chunkSystemMod()));
        out.add(line("regionReads", regionReadsAllowed(), FeaturesConfig.regionReads(), null));
        out.add(line("placementPipeline", placementPipelineAllowed(), FeaturesConfig.placementPipeline(), null));
        // The placement layers have no switch of their own, so their line borrows the placement
        // pipeline's config for the "(config)" reason.
        out.add(line("placementLayers", placementLayersAllowed(), FeaturesConfig.placementPipeline(), null));
        out.add(line("featureHelpers", FeatureTargets.allowed("featureHelpers"), true, null));
        out.add(line("placementFilters", FeatureTargets.allowed("placementFilters"), FeaturesConfig.placementPipeline(), null));
        out.add(line("placementRepeats", FeatureTargets.allowed("placementRepeats"), FeaturesConfig.placementPipeline(), null));
        out.add(line("trees", treesAllowed(), FeaturesConfig.trees(), null));
        out.add(line("decoration", decorationAllowed(), FeaturesConfig.decorationSetup(), null));
        for (String name : FeaturesConfig.FAST_PATH_NAMES) {
            out.add(line(name, fastPathAllowed(name), FeaturesConfig.fastPath(name), null));
        }
        return out;
    }

    /**
     * Reasons are checked in this order and only the first that applies is shown: config, mod,
     * hook not applied, foreign mixins. An active hook with none of these gets no reason.
     */
    private static String line(String hook, boolean active, boolean configOn, String knownMod) {
        StringBuilder sb = new StringBuilder(hook).append(": ").append(active ? "on" : "off");
        if (!configOn) {
            sb.append(" (config)");
        } else if (knownMod != null && !Boolean.getBoolean(FeatureTargets.forceProperty(hook))) {
            sb.append(" (mod '").append(knownMod).append("' present)");
        } else if (!FeatureTargets.inspected(hook)) {
            sb.append(" (hook not applied)");
        } else if (!FeatureTargets.foreign(hook).isEmpty()) {
            sb.append(" (method also changed by ").append(FeatureTargets.foreign(hook)).append(")");
        }
        return sb.toString();
    }
}
