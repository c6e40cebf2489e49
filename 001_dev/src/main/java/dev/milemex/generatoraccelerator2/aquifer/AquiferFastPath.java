package dev.milemex.generatoraccelerator2.aquifer;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Shared state for the aquifer fast path. */
public final class AquiferFastPath {
    private AquiferFastPath() {}

    /** Noise fields an aquifer status is computed from. */
    public static final String[] STATUS_FIELDS = {
            "erosion", "depth", "fluid_level_floodedness", "fluid_level_spread",
            "lava", "initial_density_without_jaggedness",
    };
    /** The status fields without the initial density. */
    public static final String[] POINT_FIELDS = {
            "erosion", "depth", "fluid_level_floodedness", "fluid_level_spread", "lava",
    };

    /** The status fields of these router roots: the point fields and the roots the surface level comes from. */
    public static String[] statusFields(Map<String, Node> roots) {
        List<String> fields = new ArrayList<>(List.of(POINT_FIELDS));
        for (String key : roots.keySet()) {
            if (key.startsWith("preliminary_surface_level") || key.equals("initial_density_without_jaggedness")) {
                fields.add(key);
            }
        }
        return fields.toArray(String[]::new);
    }

    /** Sentinel for the fallback case. */
    public static final Object FALLBACK = new Object();

    public static volatile Boolean override; // null: the config decides

    /** Off with -Dgeneratoraccelerator2.aquifer.airBoxes=false. */
    public static boolean AIR_BOXES = !"false".equals(System.getProperty("generatoraccelerator2.aquifer.airBoxes"));
    /** Column mode; off with -Dgeneratoraccelerator2.aquifer.columns=false. */
    private static final boolean COLUMNS_ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.aquifer.columns"));

    /** Fast path modes. */
    public static final int OFF = 0;
    public static final int SEARCH = 1;
    public static final int CLASSIFY = 2;
    public static final int COLUMNS = 3;

    /**
     * Weak keys let a random state's entry go once the random is collected, so these maps never
     * keep a world's state alive.
     */
    private static final ConcurrentMap<PositionalRandomFactory, Integer> MODES =
            new MapMaker().weakKeys().concurrencyLevel(4).makeMap();
    private static final ConcurrentMap<PositionalRandomFactory, DensityFunction[]> CELL_CACHES =
            new MapMaker().weakKeys().concurrencyLevel(4).makeMap();

    /** CLASSIFY for a classify-safe random state, SEARCH otherwise. */
    public static void registerRandomState(PositionalRandomFactory aquiferRandom, boolean classifySafe) {
        registerMode(aquiferRandom, classifySafe ? CLASSIFY : SEARCH);
    }

    public static void registerMode(PositionalRandomFactory aquiferRandom, int mode) {
        registerMode(aquiferRandom, mode, null);
    }

    /** Null or empty cell caches drop any registered for this random. */
    public static void registerMode(PositionalRandomFactory aquiferRandom, int mode,
                                    DensityFunction[] cellCaches) {
        // A later registration replaces both the mode and the cell caches, so no caches from an
        // earlier registration remain.
        MODES.put(aquiferRandom, mode);
        if (cellCaches != null && cellCaches.length > 0) {
            CELL_CACHES.put(aquiferRandom, cellCaches);
        } else {
            CELL_CACHES.remove(aquiferRandom);
        }
    }

    public static DensityFunction[] cellCachesFor(PositionalRandomFactory random) {
        return CELL_CACHES.get(random);
    }

    /** The mode for this aquifer+random, or OFF if the fast path can't apply
     *  (not the noise-based aquifer, DFC hooks off, config off, or other mods'
     *  mixins in the way). */
    public static int modeFor(Object aquifer, PositionalRandomFactory random) {
        // The exact class is compared, so subclasses of the noise-based aquifer get OFF as well.
        if (aquifer.getClass() != Aquifer.NoiseBasedAquifer.class || !DfcHooks.enabled()) return OFF;
        // With Better Caves' liquid regions in play they have to be readable.
        if (MixinTargets.aquiferLiquidRegions() && !LiquidRegions.usable()) return OFF;
        // The volatile field is read once so the null check and its use see the same value.
        Boolean forced = override;
        boolean on = forced != null ? forced : DfcConfig.aquiferFastPath();
        if (!on) return OFF;
        if (!MixinTargets.aquiferAllowed()) return OFF; // other mods patched Aquifer
        // When the search is the only mode allowed, it wins over any mode registered for this
        // random.
        if (MixinTargets.aquiferSearchOnly()) return SEARCH;
        Integer mode = MODES.get(random);
        // An unknown random gets SEARCH rather than OFF, so it still takes the fast path in its
        // most basic mode.
        if (mode == null) return SEARCH; // unregistered random state
        // COLUMNS falls back to SEARCH when column mode is switched off or the shared surface
        // levels aren't allowed.
        if (mode == COLUMNS && !(COLUMNS_ENABLED && MixinTargets.surfaceLevelAllowed())) {
            // The column mode needs the shared surface levels.
            return SEARCH;
        }
        return mode;
    }

    /** Path counters, collected only with -Dgeneratoraccelerator2.aquifer.stats=true. */
    public static final boolean STATS = Boolean.getBoolean("generatoraccelerator2.aquifer.stats");
    public static final LongAdder SOLID = new LongAdder();
    public static final LongAdder LAVA = new LongAdder();
    public static final LongAdder UNIFORM = new LongAdder();
    public static final LongAdder ABOVE_FLUIDS = new LongAdder();
    /** Positions above the aquifer's sampling range, answered by the global picker. */
    public static final LongAdder ABOVE_SAMPLING = new LongAdder();
    public static final LongAdder SEARCHED = new LongAdder();
    /** Answers left to vanilla's code. */
    public static final LongAdder FALLBACKS = new LongAdder();
    /** Lazy flags resolved. */
    public static final LongAdder LAZY_FLAGS = new LongAdder();
    public static final LongAdder LATE_CLASSIFIED = new LongAdder();
    /** Classified ahead. */
    public static final LongAdder AHEAD_CLASSIFIED = new LongAdder();
    /** Aquifers checked for column caches. */
    public static final LongAdder CELLS_CHECKED = new LongAdder();
    /** Of the checked: those that kept vanilla's order. */
    public static final LongAdder CELLS_CONFLICT = new LongAdder();
    /** Air cell parts from known statuses. */
    public static final LongAdder BOX_AIR = new LongAdder();
    /** Blocks from known statuses. */
    public static final LongAdder BOX_BLOCKS = new LongAdder();

    /**
     * The resets are not atomic as a group, so counts made while resetting can land on either
     * side.
     */
    public static void resetStats() {
        SOLID.reset(); LAVA.reset(); UNIFORM.reset(); ABOVE_FLUIDS.reset(); ABOVE_SAMPLING.reset();
        SEARCHED.reset(); FALLBACKS.reset(); LAZY_FLAGS.reset();
        LATE_CLASSIFIED.reset(); AHEAD_CLASSIFIED.reset();
        CELLS_CHECKED.reset(); CELLS_CONFLICT.reset();
        BOX_AIR.reset(); BOX_BLOCKS.reset();
    }

    public static String statsLine() {
        return "solid " + SOLID.sum() + ", lava " + LAVA.sum() + ", uniform " + UNIFORM.sum()
                + ", above fluids " + ABOVE_FLUIDS.sum() + ", above sampling " + ABOVE_SAMPLING.sum() + ", searched " + SEARCHED.sum()
                + ", fallback " + FALLBACKS.sum() + ", lazy flags resolved " + LAZY_FLAGS.sum()
                + ", late classified " + LATE_CLASSIFIED.sum()
                + ", classified ahead " + AHEAD_CLASSIFIED.sum()
                + ", aquifers checked for column caches " + CELLS_CHECKED.sum()
                + " (" + CELLS_CONFLICT.sum() + " kept vanilla's order)"
                + ", air cell parts from known statuses " + BOX_AIR.sum()
                + ", blocks from known statuses " + BOX_BLOCKS.sum();
    }
}
