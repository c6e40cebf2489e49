package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Records which foreign mixins touch ga2's aquifer, beardifier and surface
 * level targets, and answers per feature whether ga2's fast paths stay on.
 * Each feature can be forced on with its system property.
 */
public final class MixinTargets {

    // Mojang binary names of the hot-path target classes
    public static final String AQUIFER = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer";
    public static final String BEARDIFIER = "net.minecraft.world.level.levelgen.Beardifier";
    /** System property: force the aquifer fast paths even with a conflicting mixin present. */
    public static final String AQUIFER_FORCE = "generatoraccelerator2.aquifer.force";
    /** System property: force the beardifier fast paths even with a conflicting mixin present. */
    public static final String BEARDIFIER_FORCE = "generatoraccelerator2.beardifier.force";
    /** System property: allow the surface level fast path even when other mixins change it. */
    public static final String SURFACE_LEVEL_FORCE = "generatoraccelerator2.surfacelevel.force";

    private static final Logger LOGGER = dev.milemex.generatoraccelerator2.Ga2Log.get("Compat");

    /** Set once {@link #record} has run. */
    private static volatile boolean recorded;
    private static volatile boolean aquiferTargeted;
    private static volatile boolean beardifierTargeted;
    private static volatile boolean surfaceLevelInspected;
    private static volatile boolean surfaceLevelChanged;
    private static volatile boolean warnedUnrecorded;
    /** Set once {@link #recordAquifer(List, List, List)} has run. */
    private static volatile boolean aquiferInspected;

    private MixinTargets() {}

    /** Notes whether other mixins target the aquifer or beardifier classes (runtime names). */
    public static void record(Set<String> otherTargets) {
        // |= keeps a true result across repeated record calls; a later call never clears it.
        aquiferTargeted |= otherTargets.contains(Names.runtimeBinaryClass(AQUIFER));
        beardifierTargeted |= otherTargets.contains(Names.runtimeBinaryClass(BEARDIFIER));
        recorded = true;
    }

    /** Whether {@link #record} has run. */
    public static boolean recorded() {
        return recorded;
    }

    private static volatile List<String> aquiferForeign = List.of();
    private static volatile boolean beardifierInspected;
    private static volatile List<String> beardifierForeign = List.of();

    /** Records the foreign mixins conflicting with the aquifer fast path. */
    public static void recordAquifer(List<String> foreignMixins) {
        recordAquifer(foreignMixins, List.of());
    }

    /**
     * {@code orderKept}: mixins whose changes keep the fast path, with
     * statuses resolved in vanilla order (search only).
     */
    public static void recordAquifer(List<String> foreignMixins, List<String> orderKept) {
        recordAquifer(foreignMixins, orderKept, List.of());
    }

    private static volatile List<String> aquiferOrderKept = List.of();
    private static volatile List<String> aquiferLiquidRegions = List.of();

    /**
     * {@code liquidRegions}: mixins whose liquid region changes are applied
     * to the fast path's answers.
     */
    public static void recordAquifer(List<String> foreignMixins, List<String> orderKept, List<String> liquidRegions) {
        // Copies keep later changes to the caller's lists from reaching the recorded state.
        aquiferForeign = List.copyOf(foreignMixins);
        aquiferOrderKept = List.copyOf(orderKept);
        aquiferLiquidRegions = List.copyOf(liquidRegions);
        // Set after the lists are written, so a reader that sees inspected also sees the lists.
        aquiferInspected = true;
        warnForeign("aquifer fast path", foreignMixins, AQUIFER_FORCE);
        if (foreignMixins.isEmpty() && !orderKept.isEmpty()) {
            LOGGER.info("aquifer shared with {} -> fast path kept, statuses in vanilla order (search only)", orderKept);
        }
        if ( !liquidRegions.isEmpty()) {
            LOGGER.info("aquifer shared with {} -> fast path and GPU kept, the liquid regions applied to their answers", liquidRegions);
        }
    }

    /** Whether any mixin changes the aquifer's liquid regions. */
    public static boolean aquiferLiquidRegions() {
        return !aquiferLiquidRegions.isEmpty();
    }

    /** Whether the aquifer runs search only (order-kept mixins present, not forced). */
    public static boolean aquiferSearchOnly() {
        // The force property is read on every call, so it can be changed at run time.
        return !aquiferOrderKept.isEmpty() && !Boolean.getBoolean(AQUIFER_FORCE);
    }

    /** Fast path allowed and no order-kept mixins present, unless forced. */
    public static boolean aquiferVanilla() {
        // Forced runs skip search-only mode even when order-kept mixins are present.
        return aquiferAllowed()
                && (aquiferOrderKept.isEmpty() || Boolean.getBoolean(AQUIFER_FORCE));
    }

    /** All recorded aquifer mixins: foreign, order-kept and liquid regions. */
    public static List<String> aquiferChanges() {
        // Order is foreign, then order-kept, then liquid regions; a mixin in more than one list
        // appears more than once.
        List<String> all = new java.util.ArrayList<>(aquiferForeign);
        all.addAll(aquiferOrderKept);
        all.addAll(aquiferLiquidRegions);
        return all;
    }

    /** Records the foreign mixins conflicting with the beardifier piece index. */
    public static void recordBeardifier(List<String> foreignMixins) {
        beardifierForeign = List.copyOf(foreignMixins);
        beardifierInspected = true;
        warnForeign("beardifier piece index", foreignMixins, BEARDIFIER_FORCE);
    }

    private static volatile List<String> beardCullingForeign = List.of();
    private static volatile boolean beardCullingInspected;

    /** Records the foreign mixins sharing the beardifier density. */
    public static void recordBeardCulling(List<String> foreignMixins) {
        beardCullingForeign = List.copyOf(foreignMixins);
        beardCullingInspected = true;
        if ( !foreignMixins.isEmpty()) {
            LOGGER.info("beardifier density shared with {} -> queried per cell by noise programs", foreignMixins);
        }
    }

    public static List<String> beardCullingForeign() {
        return beardCullingForeign;
    }

    /** True once inspected and no foreign mixin shares the beardifier density. */
    public static boolean beardCullingAllowed() {
        // Stays false until recordBeardCulling runs; the force property does not apply here.
        return beardCullingInspected && beardCullingForeign.isEmpty();
    }

    /** The inspected foreign mixins themselves. */
    public static List<String> aquiferForeign() {
        return aquiferForeign;
    }

    public static List<String> beardifierForeign() {
        return beardifierForeign;
    }

    /** Logs a conflict, noting whether the force property keeps the feature on. */
    private static void warnForeign(String feature, List<String> foreign, String forceProperty) {
        if (foreign.isEmpty()) {
            return;
        }
        if (Boolean.getBoolean(forceProperty)) {
            LOGGER.warn("{} methods conflict with {} -> kept (forced: -D{}=true)", feature, foreign, forceProperty);
        } else {
            LOGGER.warn("{} methods conflict with {} -> disabled (force: -D{}=true)", feature, foreign, forceProperty);
        }
    }

    /** True when forced, or when inspected and no conflicting mixin exists. */
    public static boolean aquiferAllowed() {
        return allowed(aquiferInspected, !aquiferForeign.isEmpty(), AQUIFER_FORCE);
    }

    public static boolean beardifierAllowed() {
        return allowed(beardifierInspected, !beardifierForeign.isEmpty(), BEARDIFIER_FORCE);
    }

    /** Records whether foreign mixins touch preliminarySurfaceLevel. */
    public static void recordSurfaceLevel(List<String> foreignMixins) {
        // Like record, a single non-empty call keeps surface level marked as changed for good.
        surfaceLevelChanged |= !foreignMixins.isEmpty();
        surfaceLevelInspected = true;
    }

    /** True when forced, or when inspected and no foreign mixin changes the surface level. */
    public static boolean surfaceLevelAllowed() {
        if (Boolean.getBoolean(SURFACE_LEVEL_FORCE)) {
            return true;
        }
        // Before recordSurfaceLevel runs, the fast path stays off unless forced.
        return surfaceLevelInspected && !surfaceLevelChanged;
    }

    private static boolean allowed(boolean inspected, boolean changedElsewhere, String forceProperty) {
        // Forcing wins even before inspection, so no warning is logged in that case.
        if (Boolean.getBoolean(forceProperty)) {
            return true;
        }
        if ( !inspected) {
            // The shared flag means only one warning is logged for aquifer and beardifier
            // together.
            if ( !warnedUnrecorded) {
                warnedUnrecorded = true;
                LOGGER.warn("aquifer/beardifier methods not inspected by mixin plugin -> fast paths off");
            }
            return false;
        }
        return !changedElsewhere;
    }
}
