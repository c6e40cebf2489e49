// Stand-in for Minecraft's NormalNoise: two Perlin noises summed and scaled.
package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class NormalNoise {
    private final double valueFactor;
    private final PerlinNoise first;
    private final PerlinNoise second;
    private final double maxValue;
    private final NoiseParameters parameters;

    protected NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.parameters = parameters;
        this.first = PerlinNoise.create(random, parameters.firstOctave(), parameters.amplitudes());
        this.second = PerlinNoise.create(random, parameters.firstOctave(), parameters.amplitudes());
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        List<Double> amplitudes = parameters.amplitudes();
        for (int i = 0; i < amplitudes.size(); i++) {
            if (amplitudes.get(i) != 0.0) {
                min = Math.min(min, i);
                max = Math.max(max, i);
            }
        }
        this.valueFactor = 0.16666666666666666 / (0.1 * (1.0 + 1.0 / (max - min + 1)));
        this.maxValue = (first.maxValue() + second.maxValue()) * valueFactor;
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    public static NormalNoise create(RandomSource random, int firstOctave, double... amplitudes) {
        return create(random, new NoiseParameters(firstOctave, new DoubleArrayList(amplitudes)));
    }

    public double maxValue() {
        return maxValue;
    }

    public double getValue(double x, double y, double z) {
        double x2 = x * 1.0181268882175227;
        double y2 = y * 1.0181268882175227;
        double z2 = z * 1.0181268882175227;
        return (first.getValue(x, y, z) + second.getValue(x2, y2, z2)) * valueFactor;
    }

    public NoiseParameters parameters() {
        return parameters;
    }

    public record NoiseParameters(int firstOctave, DoubleList amplitudes) {
        public NoiseParameters(int firstOctave, List<Double> amplitudes) {
            this(firstOctave, new DoubleArrayList(amplitudes));
        }
    }
}
