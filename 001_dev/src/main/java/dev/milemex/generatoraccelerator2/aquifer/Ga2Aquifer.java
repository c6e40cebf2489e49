package dev.milemex.generatoraccelerator2.aquifer;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Fast path view of an aquifer. */
public interface Ga2Aquifer {
    /** Whether the cell at (x0, y0, z0), w wide and h high, is all air. */
    boolean ga2$cellAir(int x0, int y0, int z0, int w, int h);

    /** The block at the position for the given density. */
    BlockState ga2$substanceAt(int x, int y, int z, double density);

    /** The block at the context's position for the given density. */
    BlockState ga2$substance(DensityFunction.FunctionContext context, double density);

    /**
     * Its use isn't shown here; only the counters' name "lazy flags" relates to it.
     */
    boolean ga2$scheduleFlag();

    /** True when the fast path serves this aquifer. */
    boolean ga2$fast();

    /** The fluid picker for the cell-air shortcut, or null when it can't be used. */
    @Nullable Aquifer.FluidPicker ga2$skyPicker();
}
