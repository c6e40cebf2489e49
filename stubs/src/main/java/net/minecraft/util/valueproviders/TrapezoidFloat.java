// Stand-in for Minecraft's TrapezoidFloat: the sum of two uniform draws, with a flat middle of the given width.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class TrapezoidFloat extends FloatProvider {
    private final float min;
    private final float max;
    private final float plateau;

    private TrapezoidFloat(float min, float max, float plateau) {
        this.min = min;
        this.max = max;
        this.plateau = plateau;
    }

    public static TrapezoidFloat of(float min, float max, float plateau) {
        return new TrapezoidFloat(min, max, plateau);
    }

    @Override
    public float sample(RandomSource random) {
        float range = max - min;
        float slope = (range - plateau) / 2.0F;
        float rest = range - slope;
        return min + random.nextFloat() * rest + random.nextFloat() * slope;
    }
}
