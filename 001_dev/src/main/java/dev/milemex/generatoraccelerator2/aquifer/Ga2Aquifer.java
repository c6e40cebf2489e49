package dev.milemex.generatoraccelerator2.aquifer;

import javax.annotation.Nullable;

import net.minecraft.class_2680;
import net.minecraft.class_6350;
import net.minecraft.class_6910;

/** Fast path view of an aquifer. */
public interface Ga2Aquifer {
    /** Whether the cell at (x0, y0, z0), w wide and h high, is all air. */
    boolean ga2$cellAir(int x0, int y0, int z0, int w, int h);

    /** The block at the position for the given density. */
    class_2680 ga2$substanceAt(int x, int y, int z, double density);

    /** The block at the context's position for the given density. */
    class_2680 ga2$substance(class_6910.class_6912 context, double density);

    /**
     * Its use isn't shown here; only the counters' name "lazy flags" relates to it.
     */
    boolean ga2$scheduleFlag();

    /** True when the fast path serves this aquifer. */
    boolean ga2$fast();

    /** The fluid picker for the cell-air shortcut, or null when it can't be used. */
    @Nullable class_6350.class_6565 ga2$skyPicker();
}
