package dev.milemex.generatoraccelerator2.dfc.ir;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * The end-islands density as a leaf of the IR: it holds the captured vanilla function and gives
 * its values. The value depends on the block column only, so compiled cell programs cache it per
 * column; it keeps no state, so one instance serves every chunk and thread.
 */
public final class EndIslandsSpec implements DensityFunction {

    /**
     * The captured vanilla function; every value, bound and codec is taken from it, so this spec
     * and vanilla cannot disagree.
     */
    private final DensityFunctions.EndIslandDensityFunction vanilla;

    public EndIslandsSpec(DensityFunctions.EndIslandDensityFunction vanilla) {
        this.vanilla = vanilla;
    }

    @Override
    public double compute(FunctionContext context) {
        return vanilla.compute(context);
    }

    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        // Fills point by point through compute, so array values match single calls.
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // A leaf: the visitor sees this spec itself and nothing beneath it.
        return visitor.apply(this);
    }

    @Override
    public double minValue() {
        return vanilla.minValue();
    }

    @Override
    public double maxValue() {
        return vanilla.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return vanilla.codec();
    }
}
