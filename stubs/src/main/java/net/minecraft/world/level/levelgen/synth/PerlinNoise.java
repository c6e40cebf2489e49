// Stand-in for Minecraft's PerlinNoise: octaves of improved noise, summed with halving amplitudes.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class PerlinNoise {
    private final ImprovedNoise[] noiseLevels;
    private final DoubleList amplitudes;
    private final double lowestFreqValueFactor;
    private final double lowestFreqInputFactor;
    private final double maxValue;

    protected PerlinNoise(RandomSource random, Pair<Integer, DoubleList> octaves, boolean useNewFactory) {
        int firstOctave = octaves.getFirst();
        this.amplitudes = octaves.getSecond();
        int count = amplitudes.size();
        this.noiseLevels = new ImprovedNoise[count];
        // The useNewFactory flag is ignored, and every octave draws in turn from one random; the
        // real new factory seeds each octave from a positional fork of the random, so the values
        // differ.
        for (int i = 0; i < count; i++) {
            if (this.amplitudes.getDouble(i) != 0.0) {
                noiseLevels[i] = new ImprovedNoise(random);
            }
        }
        this.lowestFreqInputFactor = Math.pow(2.0, firstOctave);
        this.lowestFreqValueFactor = Math.pow(2.0, count - 1) / (Math.pow(2.0, count) - 1.0);
        this.maxValue = edgeValue(2.0);
    }

    public static PerlinNoise create(RandomSource random, int firstOctave, List<Double> amplitudes) {
        return new PerlinNoise(random, Pair.of(firstOctave, new DoubleArrayList(amplitudes)), true);
    }

    public static double wrap(double value) {
        return value - Math.floor(value / 3.3554432E7 + 0.5) * 3.3554432E7;
    }

    public double getValue(double x, double y, double z) {
        double sum = 0.0;
        double inputFactor = lowestFreqInputFactor;
        double valueFactor = lowestFreqValueFactor;
        for (int i = 0; i < noiseLevels.length; i++) {
            ImprovedNoise level = noiseLevels[i];
            if (level != null) {
                double v = level.noise(wrap(x * inputFactor), wrap(y * inputFactor), wrap(z * inputFactor));
                sum += amplitudes.getDouble(i) * v * valueFactor;
            }
            inputFactor *= 2.0;
            valueFactor /= 2.0;
        }
        return sum;
    }

    public ImprovedNoise getOctaveNoise(int i) {
        return noiseLevels[noiseLevels.length - 1 - i];
    }

    public double maxValue() {
        return maxValue;
    }

    private double edgeValue(double noiseValue) {
        double sum = 0.0;
        double valueFactor = lowestFreqValueFactor;
        for (int i = 0; i < noiseLevels.length; i++) {
            if (noiseLevels[i] != null) {
                sum += amplitudes.getDouble(i) * noiseValue * valueFactor;
            }
            valueFactor /= 2.0;
        }
        return sum;
    }
}
