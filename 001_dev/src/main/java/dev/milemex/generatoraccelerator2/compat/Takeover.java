package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.YungsCaveBiomesMixins;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/** Switches off other-mod worldgen mixins that redo what GA2 replaces, so the two never
 *  stack. Each rule carries the reason the listed mixin is covered by GA2's path, and the
 *  cancellations are recorded for the trace. */
public final class Takeover {

    private Takeover() {}

    private static final org.slf4j.Logger LOGGER = Ga2Log.get("Compat");

    /** One cancellation: the mod it belongs to, the mixin (or mixin package when
     *  suffixed with {@code .}), and why GA2's path covers it. An optional {@code when}
     *  condition gates it on runtime state; it is checked by {@link #shouldCancel}. */
    private record Rule(String mod, String mixin, String reason,
                        BooleanSupplier when) {
        Rule(String mod, String mixin, String reason) {
            // With no condition given, the rule always applies once it matches.
            this(mod, mixin, reason, () -> true);
        }

        boolean matches(String className) {
            // A trailing dot marks a package rule. For example, "a.b." matches "a.b.X" and
            // "a.b.c.Y" but not "a.bc.X".
            return mixin.endsWith(".") ? className.startsWith(mixin) : className.equals(mixin);
        }
    }

    private static final List<Rule> RULES = List.of(
            new Rule("c2me", "com.ishland.c2me.opts.dfc.mixin.",
                    "Replaced by GA2's compiled terrain shape."),
            new Rule("c2me", "com.ishland.c2me.opts.math.mixin.MixinOctavePerlinNoiseSampler",
                    "Replaced by GA2's faster noise math."),
            new Rule("c2me", "com.ishland.c2me.opts.math.mixin.MixinPerlinNoiseSampler",
                    "Replaced by GA2's faster noise math."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.MixinDoublePerlinNoiseSampler",
                    "Replaced by GA2's faster noise math."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.MixinInterpolatedNoiseSampler",
                    "Replaced by GA2's faster noise math."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.MixinDFTypesEndIslands",
                    "Replaced by GA2's compiled terrain shape."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.MixinBiomeAccess",
                    "Replaced by GA2's faster biome lookup."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.MixinMultiNoiseUtilEntries",
                    "Replaced by GA2's exact biome search."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.df.",
                    "Replaced by GA2's compiled terrain shape."),
            new Rule("c2me", "com.ishland.c2me.opts.natives_math.mixin.MixinAquiferSamplerImpl",
                    "Replaced by GA2's faster underground water and lava."),
            new Rule("c2me", "com.ishland.c2me.opts.worldgen.vanilla.mixin.aquifer.MixinAquiferSamplerImpl",
                    "Replaced by GA2's faster underground water and lava."),
            new Rule("c2me", "com.ishland.c2me.opts.worldgen.vanilla.mixin.structure_weight_sampler.MixinStructureWeightSampler",
                    "Replaced by GA2's faster terrain blending around structures."),
            new Rule("c2me", "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.",
                    "Replaced by GA2's compiled surface rules."),
            new Rule("c2me", "com.ishland.c2me.opts.allocs.mixin.object_pooling_caching.MixinOreFeature",
                    "Replaced by GA2's faster ore placement."),
            new Rule("c2me", "com.ishland.c2me.opts.allocs.mixin.predicates.",
                    "Replaced by GA2's faster placement checks."),
            new Rule("c2me", "com.ishland.c2me.opts.worldgen.vanilla.mixin.tlcache.MixinBlock",
                    "Replaced by GA2's faster full-block check."),
            new Rule("c2me", "com.ishland.c2me.opts.worldgen.general.mixin.random_instances.MixinRedirectAtomicSimpleRandom",
                    "Replaced by GA2's faster caves and geodes."),
            new Rule("c2me", "com.ishland.c2me.rewrites.chunkio.mixin.",
                    "Replaced by GA2's faster chunk saving and loading."),
            new Rule("modernfix", "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.",
                    "Replaced by GA2's compiled surface rules."),
            new Rule("modernfix", "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.MaterialRuleListMixin",
                    "Replaced by GA2's faster terrain fill."),
            new Rule("modernfix", "org.embeddedt.modernfix.common.mixin.perf.dynamic_structure_manager.StructureManagerMixin",
                    "Replaced by GA2's template loads. Loaded templates are still kept the soft "
                            + "way ModernFix keeps them, so memory use stays the same."),
            new Rule("modernfix", "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.ClimateParameterListMixin",
                    "Replaced by GA2's exact biome search, which uses the biome tree this tweak delays."),
            new Rule("lithium", "net.caffeinemc.mods.lithium.mixin.chunk.serialization.PalettedContainerMixin",
                    "Replaced by GA2's exact chunk saving, which keeps saved data identical to vanilla."),
            new Rule("moonrise", "ca.spottedleaf.moonrise.mixin.random_ticking.BiomeManagerMixin",
                    "Replaced by GA2's faster biome lookup."),
            new Rule("zfastnoise", "org.codeberg.zenxarch.fastnoise.mixin.perf.noise.",
                    "Replaced by GA2's faster terrain fill."),
            new Rule("noisium", "io.github.steveplays28.noisium.mixin.",
                    "Replaced by GA2's faster terrain fill and GPU terrain."),
            // Cancelled only while GA2's own Frosted Caves water replaces it.
            new Rule("yungscavebiomes", "com.yungnickyoung.minecraft.yungscavebiomes.mixin.frosted_caves.AquiferMixin",
                    "Replaced by GA2's own Frosted Caves water, so the faster underground "
                            + "water and lava keep running.",
                    YungsCaveBiomesMixins::frostedReplaced));

    /** Which mixins were cancelled, mixin -> "mod: reason", for the startup trace. */
    private static final Map<String, String> CANCELLED = new ConcurrentHashMap<>();

    /**
     * Null means not read yet. Two threads may both read the switch and both warn; after that, the
     * cached value is used.
     */
    private static volatile Boolean enabled;

    /** Set once {@link #shouldCancel} has been called. */
    private static volatile boolean consulted;
    private static volatile boolean consultChecked;

    /** Whether takeover is on and some rule matches {@code mixinClassName}; the rule's
     *  {@code when} condition is not checked here. */
    public static boolean willCancel(String mixinClassName) {
        // This ignores the when condition, so a conditional rule such as the Frosted Caves one
        // counts even when shouldCancel would keep that mixin.
        if (!enabled()) return false;
        for (Rule rule : RULES) {
            if (rule.matches(mixinClassName)) {
                return true;
            }
        }
        return false;
    }

    /** Decides whether a mixin class is switched off: the first rule matching
     *  {@code mixinClassName} whose condition is met answers. The first cancellation of each
     *  mixin is recorded and logged. */
    public static boolean shouldCancel(List<String> targets, String mixinClassName) {
        // This is set before any early return, so checkConsulted counts a call as a consult even
        // for GA2's own mixins or when takeover is off.
        consulted = true;
        // GA2's own mixins are never cancelled.
        if (mixinClassName.startsWith("dev.milemex.generatoraccelerator2.")) return false;
        if (!enabled()) return false;
        for (Rule rule : RULES) {
            // Rules are tried in list order and the first one that matches with its condition met
            // decides; a matching rule whose condition fails falls through to later rules.
            if (rule.matches(mixinClassName) && rule.when().getAsBoolean()) {
                // putIfAbsent makes the log line appear once per mixin, even if it is asked about
                // several times or from several threads.
                if (CANCELLED.putIfAbsent(mixinClassName, rule.mod + ": " + rule.reason) == null) {
                    LOGGER.info("takeover {}: cancelled {} on {} ({})",
                            rule.mod, mixinClassName, targets, rule.reason);
                }
                // Once a mixin has been recorded, a later query still returns true only if a
                // matching rule's condition holds at that time; the record itself is never
                // removed.
                return true;
            }
        }
        return false;
    }

    /** Warns once when takeover is on but {@link #shouldCancel} was never called. */
    public static void checkConsulted() {
        // The two volatile writes are not atomic, so racing callers could each warn once; after
        // the first call this is a no-op.
        if (consultChecked) return;
        consultChecked = true;
        if (enabled() && !consulted) {
            LOGGER.warn("MixinSquared never consulted -> no takeover, other mods' mixins on "
                    + "GA2's code stay and GA2 hooks may stand down");
        }
    }

    /** Everything switched off, mixin -> reason. */
    public static Map<String, String> cancelled() {
        // This is a live read-only view, so entries added later also appear in it.
        return Collections.unmodifiableMap(CANCELLED);
    }

    public static boolean enabled() {
        Boolean e = enabled;
        if (e == null) {
            e = readSwitch("takeOver", "generatoraccelerator2.takeOver");
            enabled = e;
            if (!e) {
                LOGGER.warn("takeover off -> foreign worldgen mixins kept, GA2 hooks may stand down");
            }
        }
        return e;
    }

    /** A boolean switch: the system property wins when set, then the first {@code key=value}
     *  line in the compat config file (off only when the value starts with {@code false}), else
     *  on. A read failure is logged and falls back to on. */
    private static boolean readSwitch(String key, String systemProperty) {
        // Boolean.parseBoolean treats any value other than "true" (ignoring case) as false, so a
        // set but misspelled property turns takeover off.
        String property = System.getProperty(systemProperty);
        if (property != null) {
            return Boolean.parseBoolean(property);
        }
        try {
            Path file = ConfigFiles.existing("compat");
            if (Files.exists(file)) {
                // Only the first line with the key counts; later duplicates are ignored.
                for (String line : Files.readAllLines(file)) {
                    String l = line.trim();
                    int eq = l.indexOf('=');
                    // eq > 0 skips lines with no key, such as "=x", and lines with no '=' at all.
                    if (eq > 0 && l.substring(0, eq).trim().equals(key)) {
                        // startsWith is case-sensitive, so "False" or "no" leaves the switch on,
                        // and "falsey" turns it off.
                        return !l.substring(eq + 1).trim().startsWith("false");
                    }
                }
            }
        } catch (Exception e) {
            // A failure here covers both a failure to locate the file and a failure to read it;
            // either way the switch defaults to on.
            LOGGER.warn("compat config: read of {} failed -> on", key, e);
        }
        return true;
    }
}
