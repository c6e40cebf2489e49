/*
 * Checks FusedNoise's static helpers against the game's ImprovedNoise bit for bit. The permutation
 * table is read from the instance by reflection and expanded to ints. Random coordinates then go
 * both to ImprovedNoise and to FusedNoise's whole-sample, y-smeared and column-split paths, and
 * the results must be exactly equal. Fixed seeds keep every run on the same samples.
 */
package dev.milemex.generatoraccelerator2.noise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

import org.junit.jupiter.api.Test;

class FusedNoiseTest {

    /** The table the ImprovedNoise mixin expands at construction, read as the mixin's @Shadow does. */
    private static int[] perm(ImprovedNoise noise) throws ReflectiveOperationException {
        // The private byte table p, read the same way the mixin's @Shadow reads it, so the
        // expansion sees the table the seed built.
        Field p = ImprovedNoise.class.getDeclaredField("p");
        p.setAccessible(true);
        return FusedNoise.expand((byte[]) p.get(noise));
    }

    private static double coord(Random random, int i) {
        // Cycles three ranges by index: doubles within ±1000, large doubles within ±3e7 passed
        // through FusedNoise.wrap, and whole numbers from -400 to 400 that fall exactly on lattice
        // points.
        return switch (i % 3) {
            case 0 -> (random.nextDouble() - 0.5) * 2000.0;
            case 1 -> FusedNoise.wrap((random.nextDouble() - 0.5) * 6.0e7);
            default -> random.nextInt(801) - 400;
        };
    }

    @Test
    void fusedNoiseGivesTheGamesImprovedNoise() throws ReflectiveOperationException {
        // Seed 1234 fixes the table and the offsets xo, yo and zo, which FusedNoise receives as
        // explicit arguments.
        ImprovedNoise noise = new ImprovedNoise(RandomSource.create(1234L));
        int[] perm = perm(noise);
        Random random = new Random(5);
        for (int i = 0; i < 3000; i++) {
            double x = coord(random, i);
            // Offsets i, i+1 and i+2 put x, y and z in different ranges within the same iteration.
            double y = coord(random, i + 1);
            double z = coord(random, i + 2);
            assertEquals(noise.noise(x, y, z), FusedNoise.noise(perm, noise.xo, noise.yo, noise.zo, x, y, z),
                x + ", " + y + ", " + z);
            // The low three bits of i step yScale from 0.0625 to 0.5; bit 3 chooses yMax as y
            // itself or -1.
            double yScale = 0.0625 * (1 + (i & 7));
            double yMax = (i & 8) == 0 ? y : -1.0;
            assertEquals(noise.noise(x, y, z, yScale, yMax),
                FusedNoise.noiseY(perm, noise.xo, noise.yo, noise.zo, x, y, z, yScale, yMax),
                "smeared " + x + ", " + y + ", " + z);
        }
    }

    @Test
    void columnHelpersGiveTheSameBitsAsTheSample() throws ReflectiveOperationException {
        ImprovedNoise noise = new ImprovedNoise(RandomSource.create(99L));
        int[] perm = perm(noise);
        Random random = new Random(11);
        // 24 terms written from offset 5, so the helpers must respect the start index rather than
        // write from 0.
        double[] terms = new double[24 + 5];
        for (int i = 0; i < 500; i++) {
            double dx = coord(random, i) + noise.xo;
            double dz = coord(random, i + 2) + noise.zo;
            int ix = FusedNoise.floor(dx);
            int iz = FusedNoise.floor(dz);
            double fx = dx - ix;
            double fz = dz - iz;
            // a and b are the table entries for lattice x and x+1; the 512-entry table keeps index
            // 255 + 1 in range.
            int a = perm[ix & 255];
            int b = perm[(ix & 255) + 1];
            double y = coord(random, i + 1);
            double dy = y + noise.yo;
            int iy = FusedNoise.floor(dy);
            double fy = dy - iy;
            // Even i has no smear and r stays 0; odd i snaps fy down to a multiple of 0.125, e.g.
            // fy 0.3 gives floor(2.4) * 0.125 = 0.25.
            double yScale = (i & 1) == 0 ? 0.0 : 0.125;
            double r = yScale == 0.0 ? 0.0 : FusedNoise.floor(fy / yScale + (double) 1.0E-7F) * yScale;
            // Passing dx - xo and dz - zo rebuilds the same sample position that the column
            // helpers start from.
            double expected = FusedNoise.noiseY(perm, noise.xo, noise.yo, noise.zo, dx - noise.xo, y,
                dz - noise.zo, yScale, -1.0);
            // cold combines the corners straight from the table, while warm first stores the terms
            // and then combines them; both must equal expected exactly.
            double cold = FusedNoise.cornersColumn(perm, a, b, iz & 255, fx, fx - 1, fz, fz - 1,
                FusedNoise.smooth(fx), FusedNoise.smooth(fz), iy, fy - r, fy);
            FusedNoise.terms(perm, a, b, iz & 255, iy, fx, fx - 1, fz, fz - 1, terms, 5);
            double warm = FusedNoise.cornersTerms(terms, 5, FusedNoise.smooth(fx), FusedNoise.smooth(fz), fy - r, fy);
            assertEquals(expected, cold);
            assertEquals(expected, warm);
        }
    }

    @Test
    void expandedTableRepeatsThePermutationAsUnsignedValues() {
        byte[] p = new byte[256];
        // Values run from 255 down to 0; the cast makes those above 127 negative bytes, so perm[0]
        // == 255 shows the expansion reads them unsigned.
        for (int i = 0; i < 256; i++) p[i] = (byte) (255 - i);
        int[] perm = FusedNoise.expand(p);
        assertEquals(512, perm.length);
        assertEquals(255, perm[0]);
        assertEquals(0, perm[255]);
        assertEquals(255, perm[256]);
        // Index 383 is index 127 of the second copy, which holds 255 - 127 = 128.
        assertEquals(128, perm[383]);
    }
}
