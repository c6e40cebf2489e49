/*
 * Gives density functions a block position that callers move in place: at overwrites x, y and z
 * and returns this same object, so any reference kept across calls sees the later position.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.blending.Blender;

/** A reusable function context: {@link #at} moves it and returns it. Not thread-safe. */
public final class MutableContext implements DensityFunction.FunctionContext {
    private int x;
    private int y;
    private int z;

    public DensityFunction.FunctionContext at(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public int blockX() {
        return x;
    }

    @Override
    public int blockY() {
        return y;
    }

    @Override
    public int blockZ() {
        return z;
    }

    /**
     * Blending is never applied, whatever the position.
     */
    @Override
    public Blender getBlender() {
        return Blender.empty();
    }
}
