/*
 * Builds one config spec in a static initializer, with the options grouped in three sections, and
 * exposes each option through a static getter that the rest of the compiler calls. Each getter
 * returns the loaded config value, or a hardcoded fallback before the spec is loaded or when
 * reading fails. For the two fail options and shadow verification, the matching system property is
 * ORed with the config value. A property set to true therefore turns the option on whatever the
 * config holds. A missing or false property leaves the config value in charge.
 */
package dev.milemex.generatoraccelerator2.dfc;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;
import dev.milemex.generatoraccelerator2.config.ConfigSpec.BooleanValue;

/**
 * Every option of the compiler. The strict and verify modes can also be
 * switched on with a JVM property.
 */
public final class DfcConfig {
    /**
     * Assigned last in the static block, after every value is defined, so the spec covers all
     * thirteen options. The getters ask it whether loading has happened.
     */
    public static final ConfigSpec SPEC;

    public static final BooleanValue COLUMN_PROGRAMS;
    public static final BooleanValue CELL_PROGRAMS;
    public static final BooleanValue WHOLE_CELLS;
    public static final BooleanValue GRID2D_PROGRAMS;
    public static final BooleanValue POINT_PROGRAMS;
    public static final BooleanValue BORDER_COLUMN_CACHE;
    public static final BooleanValue BYTECODE_LIFTING;
    public static final BooleanValue FAIL_ON_UNSUPPORTED;
    public static final BooleanValue FAIL_ON_CODEGEN_ERROR;
    public static final BooleanValue SHADOW_VERIFY;
    public static final BooleanValue AQUIFER_FAST_PATH;
    public static final BooleanValue SHARED_SURFACE_CACHE;
    public static final BooleanValue BEARDIFIER_INDEX;

    static {
        ConfigSpec.Builder b = new ConfigSpec.Builder();

        // Each push is matched by a pop before the next push, so the three groups sit side by side
        // rather than nested. A new option belongs between the push and pop of its group.
        b.push("densityFunctionCompiler");
        COLUMN_PROGRAMS = b.comment("Compile interpolated density functions into whole-column programs.")
                .define("columnPrograms", true);
        CELL_PROGRAMS = b.comment("Compile the per-block final density fill into whole-cell programs.")
                .define("cellPrograms", true);
        WHOLE_CELLS = b.comment("Let the noise fill handle a cell whose density is bounded on one side of zero as a whole (all air, all solid) instead of per block.",
                        "Output is identical to vanilla.")
                .define("wholeCells", true);
        GRID2D_PROGRAMS = b.comment("Compile flat_cache functions into 2D grid programs.")
                .define("grid2dPrograms", true);
        POINT_PROGRAMS = b.comment("Compile the climate sampler and single-point router fields.")
                .define("pointPrograms", true);
        BORDER_COLUMN_CACHE = b.comment("Share cell-corner columns between neighbouring chunks (only when no old-chunk blending is active).")
                .define("borderColumnCache", true);
        BYTECODE_LIFTING = b.comment("Try to compile modded density functions by lifting their bytecode (always validated bit for bit).")
                .define("bytecodeLifting", true);
        FAIL_ON_UNSUPPORTED = b.comment("Crash at world load if any density function could not be compiled (development aid).")
                .define("failOnUnsupported", false);
        FAIL_ON_CODEGEN_ERROR = b.comment("Crash at world load if code generation fails instead of using the reference interpreter (development aid).")
                .define("failOnCodegenError", false);
        SHADOW_VERIFY = b.comment("Also run the vanilla path for every compiled program and compare results bit for bit (very slow).")
                .define("shadowVerify", false);
        b.pop();

        b.push("aquifer");
        AQUIFER_FAST_PATH = b.comment("Skip the nearest-aquifer search where its outcome is already decided (open sky, open water) and use a branch-free",
                        "search elsewhere. Output is identical to vanilla; turns itself off when another mod patches the aquifer.")
                .define("fastPath", true);
        SHARED_SURFACE_CACHE = b.comment("Share preliminary surface levels (sampled by aquifers around every chunk) between neighbouring chunks.",
                        "Only used without old-chunk blending and when the density function cannot differ between chunks; identical output.")
                .define("sharedSurfaceCache", true);
        b.pop();

        b.push("beardifier");
        BEARDIFIER_INDEX = b.comment("Evaluate only the structure pieces and jigsaw junctions that can reach the current block when terrain is shaped",
                        "around structures. Output is identical to vanilla; turns itself off when another mod patches the beardifier.")
                .define("pieceIndex", true);
        b.pop();

        SPEC = b.build();
    }

    private DfcConfig() {}

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case. So -Dgeneratoraccelerator2.dfc.strict=true enables it, and any other value or no
     * property gives false.
     */
    private static boolean strictProperty() {
        return Boolean.getBoolean("generatoraccelerator2.dfc.strict");
    }

    /* Read the config only once it is loaded; before that, or if reading
       fails, fall back to the given default. */
    private static boolean get(BooleanValue value, boolean fallback) {
        try {
            // The fallback passed in each getter repeats the default given to define. For example,
            // columnPrograms returns true both before loading and from a fresh config. Changing a
            // default means changing it in both places, or behaviour differs before and after the
            // config loads.
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static boolean columnPrograms() { return get(COLUMN_PROGRAMS, true); }
    public static boolean cellPrograms() { return get(CELL_PROGRAMS, true); }
    public static boolean wholeCells() { return get(WHOLE_CELLS, true); }
    public static boolean grid2dPrograms() { return get(GRID2D_PROGRAMS, true); }
    public static boolean pointPrograms() { return get(POINT_PROGRAMS, true); }
    public static boolean borderColumnCache() { return get(BORDER_COLUMN_CACHE, true); }
    public static boolean bytecodeLifting() { return get(BYTECODE_LIFTING, true); }
    /**
     * One strict property drives both this getter and failOnCodegenError. With it set, both crash
     * paths are enabled even if the config says false. Without it, the result is the config value,
     * or false before loading.
     */
    public static boolean failOnUnsupported() { return strictProperty() || get(FAIL_ON_UNSUPPORTED, false); }
    public static boolean failOnCodegenError() { return strictProperty() || get(FAIL_ON_CODEGEN_ERROR, false); }
    public static boolean aquiferFastPath() { return get(AQUIFER_FAST_PATH, true); }
    public static boolean beardifierIndex() { return get(BEARDIFIER_INDEX, true); }
    public static boolean sharedSurfaceCache() { return get(SHARED_SURFACE_CACHE, true); }

    /**
     * Uses its own verify property, separate from strict, so enabling strict mode does not turn on
     * the slow shadow comparison.
     */
    public static boolean shadowVerify() {
        return Boolean.getBoolean("generatoraccelerator2.dfc.verify") || get(SHADOW_VERIFY, false);
    }

}
