package dev.milemex.generatoraccelerator2.noise;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.slf4j.Logger;

/**
 * Opt-in startup check ({@code -Dgeneratoraccelerator2.selfcheck=true}) that the fused noise gives
 * the game's noise bit for bit: {@link FusedNoise} against ImprovedNoise, {@link NoiseSpec} and its
 * column against NormalNoise, {@link BlendedSpec} and its column against BlendedNoise. The game's
 * side runs the game's own bodies, which compat/LateOverwrites keeps as {@code ga2$game$name}. The
 * noises come from fixed seeds; the points are random ones plus large coordinates near the wrap limit.
 */
public final class SelfCheck {

    private static final int POINTS = 2000;

    private SelfCheck() {}

    /** Runs the check and logs "passed" or the number of mismatches with the first; never throws. */
    public static void run(Logger log) {
        try {
            Tally t = new Tally();
            // A fixed seed repeats the same points on every run, so a reported mismatch can be
            // reproduced.
            Random random = new Random(0x6A2L);
            improved(t, random);
            normal(t, random);
            blended(t, random);
            if (t.mismatches == 0) {
                log.info("fused noise self-check passed ({} samples)", t.samples);
            } else {
                log.error("fused noise self-check: {} mismatches of {} samples (first: {})",
                    t.mismatches, t.samples, t.first);
            }
        } catch (RuntimeException | ReflectiveOperationException e) {
            log.error("fused noise self-check could not run", e);
        }
    }

    private static final class Tally {
        long samples;
        long mismatches;
        String first;

        void compare(String what, double expected, double got) {
            samples++;
            // Raw bits, not ==: 0.0 against -0.0 counts as a mismatch, and identical NaNs count as
            // equal.
            if (Double.doubleToRawLongBits(expected) != Double.doubleToRawLongBits(got)) {
                // Only the first mismatch is described; later ones are only counted.
                if (mismatches++ == 0) {
                    first = what + ": game " + expected + ", fused " + got;
                }
            }
        }
    }

    /** The game's own body of a method of {@code owner}, as LateOverwrites keeps it. */
    private static Method game(Class<?> owner, String name, Class<?>... parameters) throws NoSuchMethodException {
        return owner.getMethod("ga2$game$" + name, parameters);
    }

    /** A coordinate: mostly moderate, some near the wrap limit of 2^25, some whole. */
    private static double coord(Random random, int i) {
        // Callers pass i, i + 1 and i + 2 for x, y and z, so one point mixes kinds: i = 0 gives a
        // moderate x, a y near the wrap point and a whole z.
        return switch (i % 4) {
            case 0 -> (random.nextDouble() - 0.5D) * 2000.0D;
            // 2^24 plus or minus 32, straddling the point where wrap flips the sign.
            case 1 -> (random.nextBoolean() ? 1 : -1) * (3.3554432E7D / 2.0D + (random.nextDouble() - 0.5D) * 64.0D);
            case 2 -> random.nextInt(4001) - 2000;
            // Up to 3e7 in size, past 2^24, so wrap subtracts a whole multiple of 2^25.
            default -> (random.nextDouble() - 0.5D) * 6.0E7D;
        };
    }

    private static void improved(Tally t, Random random) throws ReflectiveOperationException {
        Method noise3 = game(ImprovedNoise.class, "noise", double.class, double.class, double.class);
        Method noise5 = game(ImprovedNoise.class, "noise", double.class, double.class, double.class, double.class, double.class);
        ImprovedNoise noise = new ImprovedNoise(RandomSource.create(1234L));
        int[] perm = ((Ga2ImprovedNoise) noise).ga2$perm();
        for (int i = 0; i < POINTS; i++) {
            double x = coord(random, i);
            double y = coord(random, i + 1);
            double z = coord(random, i + 2);
            String at = "improved at " + x + ", " + y + ", " + z;
            t.compare(at, (double) noise3.invoke(noise, x, y, z), FusedNoise.noise(perm, noise.xo, noise.yo, noise.zo, x, y, z));
            // yScale cycles 0.125, 0.25, 0.375, 0.5; bit 2 of i switches between y as the limit
            // and -1, which disables it.
            double yScale = 0.125D * (1 + (i & 3));
            double yMax = (i & 4) == 0 ? y : -1.0D;
            t.compare(at + " smeared", (double) noise5.invoke(noise, x, y, z, yScale, yMax),
                FusedNoise.noiseY(perm, noise.xo, noise.yo, noise.zo, x, y, z, yScale, yMax));
        }
    }

    private static void normal(Tally t, Random random) throws ReflectiveOperationException {
        Method getValue = game(NormalNoise.class, "getValue", double.class, double.class, double.class);
        NormalNoise noise = NormalNoise.create(RandomSource.create(42L),
            new NormalNoise.NoiseParameters(-7, List.of(1.0D, 1.0D, 0.0D, 2.0D, 1.0D)));
        NoiseSpec spec = NoiseSpec.of(noise);
        NoiseSpec.Column column = spec.newColumn();
        // 250 columns of 8 heights: 2000 points, each checked through both the direct and the
        // column path.
        for (int i = 0; i < POINTS / 8; i++) {
            double x = coord(random, i);
            double z = coord(random, i + 2);
            column.prepare(x, z);
            // Several heights per column, with repeats so the term cache is hit as well as missed.
            for (int k = 0; k < 8; k++) {
                double y = k < 4 ? -64.0D + k * 0.25D : coord(random, i + k);
                String at = "normal at " + x + ", " + y + ", " + z;
                double expected = (double) getValue.invoke(noise, x, y, z);
                t.compare(at, expected, spec.getValue(x, y, z));
                t.compare(at + " (column)", expected, column.value(y));
            }
        }
    }

    private static void blended(Tally t, Random random) throws ReflectiveOperationException {
        Method compute = game(BlendedNoise.class, "compute", DensityFunction.FunctionContext.class);
        BlendedNoise noise = new BlendedNoise(RandomSource.create(7L), 0.25D, 0.125D, 80.0D, 160.0D, 8.0D);
        BlendedSpec spec = BlendedSpec.of(noise);
        BlendedSpec.Column column = spec.newColumn();
        // 125 columns of 16 heights, -64 to 296 in steps of 24: 2000 points.
        for (int i = 0; i < POINTS / 16; i++) {
            // x spans the full 30,000,000 range so the column path meets large coordinates.
            int x = random.nextInt(60_000_001) - 30_000_000;
            int z = random.nextInt(2001) - 1000;
            column.prepare(x, z);
            for (int y = -64; y < 320; y += 24) {
                String at = "blended at " + x + ", " + y + ", " + z;
                double expected = (double) compute.invoke(noise, new DensityFunction.SinglePointContext(x, y, z));
                t.compare(at, expected, spec.compute(x, y, z));
                t.compare(at + " (column)", expected, column.value(y));
            }
        }
    }
}
