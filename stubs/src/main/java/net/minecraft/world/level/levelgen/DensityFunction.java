// Stand-in for Minecraft's DensityFunction: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    double compute(FunctionContext context);

    void fillArray(double[] array, ContextProvider provider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] array, ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData) {
            this(noiseData, null);
        }

        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }

        public double maxValue() {
            return noise == null ? 2.0 : noise.maxValue();
        }
    }

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();

        default Blender getBlender() {
            return Blender.empty();
        }
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] array, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }
}
