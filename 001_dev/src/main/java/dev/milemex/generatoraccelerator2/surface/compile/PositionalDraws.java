/*
 * Computes the first float or double that a positional random factory would produce at a block
 * position, inlining the arithmetic for the two built-in factory classes. The constructor
 * classifies the factory once and copies its seed state through mixin accessor interfaces. Each
 * draw then mixes the position hash into that state and applies one generator step, so no random
 * source object is created per position.
 */
package dev.milemex.generatoraccelerator2.surface.compile;

import dev.milemex.generatoraccelerator2.mixin.surface.LegacyFactoryAccessor;
import dev.milemex.generatoraccelerator2.mixin.surface.XoroshiroFactoryAccessor;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * A positional-random factory's first draw with its algebra inlined for the
 * Xoroshiro and legacy factories — output identical to
 * {@code factory.at(x,y,z).nextDouble()/nextFloat()} without creating a
 * random source per draw. Any other factory class falls back to those calls.
 */
public final class PositionalDraws {
    /**
     * Set by exact class comparison, so a subclass of either built-in factory counts as OTHER and
     * takes the slow path.
     */
    private final int kind;
    private final PositionalRandomFactory factory;
    /**
     * Holds both seed words for the Xoroshiro factory and the single seed in lo for the legacy
     * factory. They are zero and unused otherwise.
     */
    private final long lo;
    private final long hi;

    private static final int XOROSHIRO = 0, LEGACY = 1, OTHER = 2;

    public PositionalDraws(PositionalRandomFactory factory) {
        this.factory = factory;
        if (factory.getClass()
                == XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class) {
            XoroshiroFactoryAccessor acc = (XoroshiroFactoryAccessor) factory;
            this.kind = XOROSHIRO;
            this.lo = acc.ga2$seedLo();
            this.hi = acc.ga2$seedHi();
        } else if (factory.getClass()
                == LegacyRandomSource.LegacyPositionalRandomFactory.class) {
            this.kind = LEGACY;
            this.lo = ((LegacyFactoryAccessor) factory).ga2$seed();
            this.hi = 0;
        } else {
            this.kind = OTHER;
            this.lo = 0;
            this.hi = 0;
        }
    }

    public float nextFloat(int x, int y, int z) {
        switch (kind) {
            case XOROSHIRO -> {
                // The position hash is xored into the low seed word only. The top 24 bits of the
                // first output, scaled by 2^-24, give a float in [0, 1).
                return (float) (xoroshiroFirst(Mth.getSeed(x, y, z) ^ lo, hi) >>> 40)
                        * 5.9604645E-8F;
            }
            case LEGACY -> {
                // nextFloat() = (int)(bits(24)) * 2^-24, with the exact
                // 48-bit LCG of java.util.Random inlined.
                long s = (Mth.getSeed(x, y, z) ^ lo ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
                // The xor with the multiplier on the line above is how java.util.Random scrambles
                // a new seed. This line advances the 48-bit state one LCG step, and its bits 24 to
                // 47 form next(24).
                s = s * 25214903917L + 11 & 0xFFFFFFFFFFFFL;
                return (int) (s >> 24) * 5.9604645E-8F;
            }
            default -> {
                return factory.at(x, y, z).nextFloat();
            }
        }
    }

    public double nextDouble(int x, int y, int z) {
        switch (kind) {
            case XOROSHIRO -> {
                // Keeps the top 53 bits of the first output, scaled by 2^-53, giving a double in
                // [0, 1).
                return (xoroshiroFirst(Mth.getSeed(x, y, z) ^ lo, hi) >>> 11)
                        * 1.1102230246251565E-16D;
            }
            case LEGACY -> {
                // nextDouble() = (((long) bits(26) << 27) + bits(27)) * 2^-53.
                long seed = (Mth.getSeed(x, y, z) ^ lo ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
                seed = seed * 25214903917L + 11 & 0xFFFFFFFFFFFFL;
                // Two successive LCG steps supply 26 and then 27 bits. Because the state stays
                // below 2^48, the signed shift gives the same result as Random's unsigned one.
                int i = (int) (seed >> 22);
                seed = seed * 25214903917L + 11 & 0xFFFFFFFFFFFFL;
                int j = (int) (seed >> 21);
                long k = ((long) i << 27) + (long) j;
                return k * 1.1102230246251565E-16D;
            }
            default -> {
                return factory.at(x, y, z).nextDouble();
            }
        }
    }

    private static long xoroshiroFirst(long lo, long hi) {
        // An all-zero state is replaced by a fixed nonzero pair, because xoroshiro cannot advance
        // from an all-zero state.
        if ((lo | hi) == 0) {
            lo = -7046029254386353131L;
            hi = 7640891576956012809L;
        }
        // This is the xoroshiro128++ output function applied to the initial state, which is the
        // first value nextLong would return.
        return Long.rotateLeft(lo + hi, 17) + lo;
    }
}
