/*
 * Flattens a NormalNoise's two PerlinNoise branches into parallel per-octave arrays and evaluates
 * them, either point by point or through a reusable Column. `of` reads the source through accessor
 * casts and builds one Perlin per branch. `getValue` sums both branches, gives the second branch
 * coordinates scaled by INPUT_FACTOR, and multiplies the sum by valueFactor. A Column needs
 * `prepare` before any `value` call, because `value` reads the per-octave x/z state that `prepare`
 * writes and resets. Its caches are mutable, so one Column serves one caller at a time.
 */
package dev.milemex.generatoraccelerator2.dfc.ir;

import dev.milemex.generatoraccelerator2.mixin.NormalNoiseAccessor;
import dev.milemex.generatoraccelerator2.mixin.PerlinNoiseAccessor;
import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.synth.PerlinNoise;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * A decomposed double-Perlin noise: each present octave is flattened into
 * its permutation table, origin, amplitude and input/value factors.
 */
public final class NoiseSpec {

    public static final double INPUT_FACTOR = 1.0181268882175227;

    /** Decomposed {@link PerlinNoise}: one entry per present octave. */
    public static final class Perlin {
        /**
         * Number of non-null octave levels. Every array below has exactly count entries, where
         * index i is the i-th present octave in level order, not the original level index.
         */
        public final int count;
        public final int[][] perm;
        public final double[] xo;
        public final double[] yo;
        public final double[] zo;
        public final double[] amp;
        public final double[] inputFactor;
        public final double[] valueFactor;

        Perlin(int count, int[][] perm, double[] xo, double[] yo, double[] zo,
               double[] amp, double[] inputFactor, double[] valueFactor) {
            this.count = count;
            this.perm = perm;
            this.xo = xo;
            this.yo = yo;
            this.zo = zo;
            this.amp = amp;
            this.inputFactor = inputFactor;
            this.valueFactor = valueFactor;
        }

        /**
         * Sum in increasing-octave order of
         * {@code amp[i] * noise * valueFactor[i]}.
         */
        public double getValue(double x, double y, double z) {
            double sum = 0.0D;
            // With count zero the loop is skipped and the result is 0.0.
            for (int i = 0; i < count; i++) {
                double f = inputFactor[i];
                // Each coordinate is scaled by this octave's input factor and passed through
                // FusedNoise.wrap before the octave's origin and permutation are applied.
                double v = FusedNoise.noise(perm[i], xo[i], yo[i], zo[i],
                    FusedNoise.wrap(x * f),
                    FusedNoise.wrap(y * f),
                    FusedNoise.wrap(z * f));
                sum += amp[i] * v * valueFactor[i];
            }
            return sum;
        }
    }

    /**
     * The NormalNoise this spec was built from; neither evaluation path reads it.
     */
    public final NormalNoise source;
    public final Perlin first;
    public final Perlin second;
    public final double valueFactor;
    /** Vanilla maxValue bound. */
    public final double maxValue;

    private NoiseSpec(NormalNoise source, Perlin first, Perlin second,
                      double valueFactor, double maxValue) {
        this.source = source;
        this.first = first;
        this.second = second;
        this.valueFactor = valueFactor;
        this.maxValue = maxValue;
    }

    /**
     * The cast throws ClassCastException unless the NormalNoise implements NormalNoiseAccessor.
     */
    public static NoiseSpec of(NormalNoise noise) {
        NormalNoiseAccessor acc = (NormalNoiseAccessor) noise;
        return new NoiseSpec(noise,
            perlin(acc.ga2$first()),
            perlin(acc.ga2$second()),
            acc.ga2$valueFactor(),
            noise.maxValue());
    }

    public static Perlin perlin(PerlinNoise perlin) {
        PerlinNoiseAccessor acc = (PerlinNoiseAccessor) perlin;
        ImprovedNoise[] levels = acc.ga2$noiseLevels();
        DoubleList amps = acc.ga2$amplitudes();

        // First pass counts the non-null levels so that every array can be sized exactly, with no
        // gaps.
        int count = 0;
        for (ImprovedNoise level : levels) {
            if (level != null) {
                count++;
            }
        }
        int[][] perm = new int[count][];
        double[] xo = new double[count];
        double[] yo = new double[count];
        double[] zo = new double[count];
        double[] amp = new double[count];
        double[] inputFactor = new double[count];
        double[] valueFactor = new double[count];

        // f doubles and v halves once per level index, including null levels. With levels [a,
        // null, b], f=0.25 and v=1: a gets 0.25 and 1; the skipped slot moves them to 1.0 and
        // 0.25; b gets 1.0 and 0.25.
        double f = acc.ga2$lowestFreqInputFactor();
        double v = acc.ga2$lowestFreqValueFactor();
        int idx = 0;
        for (int i = 0; i < levels.length; i++) {
            ImprovedNoise level = levels[i];
            if (level != null) {
                // Each present level must be a Ga2ImprovedNoise, or the cast throws.
                perm[idx] = ((Ga2ImprovedNoise) level).ga2$perm();
                xo[idx] = level.xo;
                yo[idx] = level.yo;
                zo[idx] = level.zo;
                // The amplitude is read at the original index i rather than idx, so it stays
                // matched to its level when null levels are skipped.
                amp[idx] = amps.getDouble(i);
                inputFactor[idx] = f;
                valueFactor[idx] = v;
                idx++;
            }
            // These updates sit outside the null check, so a missing octave still advances the
            // frequency and value scale.
            f *= 2.0D;
            v /= 2.0D;
        }
        return new Perlin(count, perm, xo, yo, zo, amp, inputFactor, valueFactor);
    }

    /** Vanilla NormalNoise.getValue. */
    public double getValue(double x, double y, double z) {
        // Only the second branch sees the scaled coordinates; the first branch takes x, y and z
        // unchanged.
        double x2 = x * INPUT_FACTOR;
        double y2 = y * INPUT_FACTOR;
        double z2 = z * INPUT_FACTOR;
        return (first.getValue(x, y, z) + second.getValue(x2, y2, z2)) * valueFactor;
    }

    /**
     * Column-bound evaluator: the x/z part of every octave is prepared once
     * per column and the y term table is cached per octave, re-derived only
     * when the integer y cell changes. Not thread-safe (mutable caches).
     */
    public Column newColumn() {
        // Each call returns a fresh Column with its own caches, all reading the same shared Perlin
        // arrays.
        return new Column(this);
    }

    public static final class Column {
        private final NoiseSpec spec;
        private final Branch first;
        private final Branch second;

        /** One PerlinNoise branch's column state + hoisted term cache. */
        private static final class Branch {
            final Perlin p;
            /** Per octave: perm[x], perm[x+1], masked floor(z). */
            final int[] ints;
            /** Per octave: x, x-1, z, z-1, smoothstep(x), smoothstep(z). */
            final double[] xz;
            final int[] termY;
            final double[] terms;
            /** Per octave: term cache missed on the last lookup. */
            final boolean[] missed;

            Branch(Perlin p) {
                this.p = p;
                int n = p.count;
                // Per-octave strides are 3 ints, 6 doubles and 24 term slots; octave i starts at i
                // times the stride.
                ints = new int[n * 3];
                xz = new double[n * 6];
                termY = new int[n];
                // Holds the output of FusedNoise.terms for one integer y cell per octave; termY
                // records which cell is stored.
                terms = new double[n * 24];
                missed = new boolean[n];
            }

            void prepare(double x, double z) {
                int[] ints = this.ints;
                double[] xz = this.xz;
                // Resetting termY ensures that no term block cached for a previous column matches
                // a y in this one.
                Arrays.fill(termY, Integer.MIN_VALUE);
                Arrays.fill(missed, false);
                for (int i = 0; i < p.count; i++) {
                    double f = p.inputFactor[i];
                    double dx = FusedNoise.wrap(x * f) + p.xo[i];
                    double dz = FusedNoise.wrap(z * f) + p.zo[i];
                    double ffx = dx - FusedNoise.floor(dx);
                    double ffz = dz - FusedNoise.floor(dz);
                    int ix = FusedNoise.floor(dx);
                    int iz = FusedNoise.floor(dz);
                    int[] perm = p.perm[i];
                    // xi ranges 0 to 255 and perm[xi + 1] is read next, so each permutation table
                    // needs at least 257 entries.
                    int xi = ix & 255;
                    int k = i * 3;
                    ints[k] = perm[xi];
                    ints[k + 1] = perm[xi + 1];
                    ints[k + 2] = iz & 255;
                    int m = i * 6;
                    xz[m] = ffx;
                    xz[m + 1] = ffx - 1.0D;
                    xz[m + 2] = ffz;
                    xz[m + 3] = ffz - 1.0D;
                    xz[m + 4] = FusedNoise.smooth(ffx);
                    xz[m + 5] = FusedNoise.smooth(ffz);
                }
            }

            double value(double y) {
                int[] ints = this.ints;
                double[] xz = this.xz;
                int[] termY = this.termY;
                double[] terms = this.terms;
                boolean[] missed = this.missed;
                double sum = 0.0D;
                for (int i = 0; i < p.count; i++) {
                    double f = p.inputFactor[i];
                    double dy = FusedNoise.wrap(y * f) + p.yo[i];
                    double ffy = dy - FusedNoise.floor(dy);
                    int iy = FusedNoise.floor(dy);
                    double v;
                    int m = i * 6;
                    // TERM_CACHE picks the policy. Mode 2 always takes the cold path and never
                    // stores. Other modes hit when the cached cell equals iy. In mode 0, after a
                    // miss, later misses go cold without storing: y cells 5, 6, 6 give a store,
                    // then two cold derivations, since termY stays 5. Other non-2 modes store on
                    // every miss.
                    if (FusedNoise.TERM_CACHE != 2 && termY[i] == iy) {
                        // warm: assemble straight from the cached terms.
                        missed[i] = false;
                        v = FusedNoise.cornersTerms(terms, i * 24,
                            xz[m + 4], xz[m + 5], ffy, ffy);
                    } else if (FusedNoise.TERM_CACHE == 2
                               || (FusedNoise.TERM_CACHE == 0 && missed[i])) {
                        // cold: derive + assemble, no write-back.
                        v = FusedNoise.cornersColumn(p.perm[i],
                            ints[i * 3], ints[i * 3 + 1], ints[i * 3 + 2],
                            xz[m], xz[m + 1], xz[m + 2], xz[m + 3],
                            xz[m + 4], xz[m + 5], iy, ffy, ffy);
                    } else {
                        // miss: derive + store the terms for this y.
                        missed[i] = true;
                        int o = i * 24;
                        FusedNoise.terms(p.perm[i],
                            ints[i * 3], ints[i * 3 + 1], ints[i * 3 + 2],
                            iy, xz[m], xz[m + 1], xz[m + 2], xz[m + 3],
                            terms, o);
                        // termY is set only after the terms are written, so a later hit always
                        // reads a complete block.
                        termY[i] = iy;
                        v = FusedNoise.cornersTerms(terms, o,
                            xz[m + 4], xz[m + 5], ffy, ffy);
                    }
                    // This uses the same weighting as Perlin.getValue, so a column value equals
                    // the point evaluation at the same coordinates.
                    sum += p.amp[i] * v * p.valueFactor[i];
                }
                return sum;
            }
        }

        /**
         * Each Branch is sized from its Perlin's count, so the two branches can differ in octave
         * count.
         */
        private Column(NoiseSpec spec) {
            this.spec = spec;
            this.first = new Branch(spec.first);
            this.second = new Branch(spec.second);
        }

        /** Pre-wrap colX/colZ once per noise at the column coords. */
        public void prepare(double x, double z) {
            first.prepare(x, z);
            // The second branch is prepared with x and z scaled by INPUT_FACTOR, and `value`
            // scales y the same way, which mirrors `NoiseSpec.getValue`.
            second.prepare(x * INPUT_FACTOR, z * INPUT_FACTOR);
        }

        /** Noise value at height y of the prepared column. */
        public double value(double y) {
            // Combining the two branch sums and applying valueFactor follows the same steps as
            // `NoiseSpec.getValue`.
            return (first.value(y) + second.value(y * INPUT_FACTOR))
                * spec.valueFactor;
        }
    }
}
