// Stand-in for Minecraft's PerlinSimplexNoise: octaves of 2D simplex noise.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;
import net.minecraft.util.RandomSource;

public class PerlinSimplexNoise {
    private final SimplexNoise[] noiseLevels;
    private final double highestFreqValueFactor;
    private final double highestFreqInputFactor;

    public PerlinSimplexNoise(RandomSource random, List<Integer> octaves) {
        // Only the count of octaves is used here; Minecraft's class reads the octave values, which
        // set the frequency factors and which levels exist.
        int count = octaves.size();
        this.noiseLevels = new SimplexNoise[count];
        for (int i = 0; i < count; i++) {
            noiseLevels[i] = new SimplexNoise(random);
        }
        this.highestFreqInputFactor = 1.0;
        this.highestFreqValueFactor = 1.0 / (Math.pow(2.0, count) - 1.0) * Math.pow(2.0, count - 1);
    }

    public double getValue(double x, double y, boolean useNoiseOffsets) {
        double sum = 0.0;
        double inputFactor = highestFreqInputFactor;
        double valueFactor = highestFreqValueFactor;
        for (SimplexNoise level : noiseLevels) {
            sum += level.getValue(x * inputFactor + (useNoiseOffsets ? level.xo : 0.0),
                    y * inputFactor + (useNoiseOffsets ? level.yo : 0.0)) * valueFactor;
            inputFactor /= 2.0;
            valueFactor *= 2.0;
        }
        return sum;
    }
}
