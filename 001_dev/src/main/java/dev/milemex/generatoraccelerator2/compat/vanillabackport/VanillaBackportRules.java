/*
 * Recognises Vanilla Backport's spatial-noise threshold condition by class name and lowers it to
 * an external condition for GA2's surface compiler. register() adds lower() as a lowering hook,
 * and lower() reads the noise key and both thresholds reflectively and wraps them in Spatial.
 * Spatial tests on the CPU by sampling the noise at the block position, and emits the same test as
 * a GPU expression string. It caches the noise resolved for the last RandomState it saw.
 */
package dev.milemex.generatoraccelerator2.compat.vanillabackport;

import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.surface.compile.Ir;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceEval;
import dev.milemex.generatoraccelerator2.surface.compile.SurfaceExtern;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Vanilla Backport's spatial-noise surface condition.
 */
public final class VanillaBackportRules {

    public static final String MOD_ID = "vanillabackport";

    static final String SPATIAL =
            "com.blackgear.vanillabackport.common.worldgen.surface.SpatialNoiseThresholdConditionSource";

    private VanillaBackportRules() {
    }

    /**
     * Conditions this does not recognise are left to the mod's own evaluation.
     */
    public static void register() {
        SurfaceExtern.register((SurfaceExtern.CondLowering) VanillaBackportRules::lower);
    }

    /**
     * Lowers the condition to
     * {@code noise.getValue(blockX, blockY, blockZ) >= minThreshold && <= maxThreshold}.
     */
    static Ir.Cond lower(SurfaceRules.ConditionSource condition, SurfaceExtern.Context ctx) {
        // Exact name match, so a subclass is not recognised; null leaves the condition to the mod.
        if (!condition.getClass().getName().equals(SPATIAL)) {
            return null;
        }
        final Object key = Reflect.field(condition, SPATIAL, "noise");
        final Object min = Reflect.field(condition, SPATIAL, "minThreshold");
        final Object max = Reflect.field(condition, SPATIAL, "maxThreshold");
        // If any read value is null or not the expected type, the condition is not lowered.
        if (!(key instanceof ResourceKey<?> noise && min instanceof Double lo && max instanceof Double hi)) {
            return null;
        }
        // The key's type argument is erased at runtime, so this cast cannot be checked and assumes
        // the field holds a noise-parameters key.
        @SuppressWarnings("unchecked") final ResourceKey<NormalNoise.NoiseParameters> params =
                (ResourceKey<NormalNoise.NoiseParameters>) noise;
        return ctx.extern(new Spatial(params, lo, hi));
    }

    /**
     * <p><b>Positional:</b> a noise sampled at arbitrary {@code blockX/Y/Z}, not the
     * column.</p>
     */
    private static final class Spatial implements SurfaceExtern.Cond, SurfaceExtern.Gpu {

        private final ResourceKey<NormalNoise.NoiseParameters> key;
        private final double min;
        private final double max;

        // Last resolved {RandomState, NormalNoise} pair.
        private volatile Object[] last;

        Spatial(ResourceKey<NormalNoise.NoiseParameters> key, double min, double max) {
            this.key = key;
            this.min = min;
            this.max = max;
        }

        /**
         * Single-entry cache compared by RandomState identity. The volatile field is read once
         * into a local so the check and the returned noise come from the same pair. Two threads
         * that both miss each store a full pair, and either pair is consistent.
         */
        private NormalNoise noise(RandomState randomState) {
            final Object[] l = last;
            if (l != null && l[0] == randomState) {
                return (NormalNoise) l[1];
            }
            final NormalNoise n = randomState.getOrCreateNoise(key);
            last = new Object[] {randomState, n};
            return n;
        }

        @Override
        public boolean test(SurfaceEval s) {
            final double v = noise(s.randomState()).getValue(s.blockX, s.blockY, s.blockZ);
            // Both bounds are inclusive: with min 0.0 and max 0.5, v = 0.5 passes and 0.5001
            // fails. A NaN sample fails both comparisons and yields false.
            return v >= min && v <= max;
        }

        @Override
        public Ir.Scope scope() {
            return Ir.Scope.BLOCK;
        }

        @Override
        public boolean positional() {
            return true;
        }

        @Override
        public String gpu(SurfaceExtern.GpuSetup setup) {
            // The GPU path samples the same noise, resolved from the setup's RandomState, at the
            // block coordinates converted to double.
            final String v = setup.noise(setup.randomState().getOrCreateNoise(key),
                    "(double) s->x", "(double) s->y", "(double) s->z");
            return "sf_between(" + v + ", " + literal(min) + ", " + literal(max) + ")";
        }

        /**
         * Hex literals keep the exact bits of the double, so 0.5 becomes "(0x1.0p-1)". Infinities
         * are written as INFINITY because toHexString would give "Infinity", and the negative one
         * is parenthesised like every other literal.
         */
        private static String literal(double d) {
            if (Double.isInfinite(d)) {
                return d > 0 ? "INFINITY" : "(-INFINITY)";
            }
            return "(" + Double.toHexString(d) + ")";
        }
    }
}
