package dev.milemex.generatoraccelerator2.gpu.runtime;

import dev.milemex.generatoraccelerator2.gpu.codegen.ClEmitter;
import dev.milemex.generatoraccelerator2.mixin.aquifer.FluidStatusAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;

/**
 * Reduces a global fluid picker to the heights where its answer changes.
 *
 * <p>The picker must not depend on x or z; what it answers per Y becomes a short list of intervals. A picker
 * with vanilla's shape gives no list at all.
 */
final class PickerShape {

    private PickerShape() {
    }

    /** The columns every height is sampled at, from the origin out to the edges of the world. */
    private static final int[][] COLUMNS = {
            {0, 0}, {1, 1}, {-1, 7}, {31, -17}, {1000, -3000}, {12_345, 67_890},
            {-7_777, -555}, {-29999984, 29999984},
            {29999983, -29999983}};

    /** Heights far below and above the world, checked when aquifers are on: the picker must answer there
     * as it does at the ends of the sampled range. */
    private static final int[] FAR_BELOW = {Integer.MIN_VALUE, -2147483641,
            -0x100_0000, -0x10_0000, -100_000};
    private static final int[] FAR_ABOVE = {100_000, 0x10_0000, 0x100_0000,
            2147483640, Integer.MAX_VALUE};

    /** The most intervals a shape may have. */
    private static final int MAX_INTERVALS = 8;

    /** Samples every height from {@code minY-80} to {@code minY+height+80}. Each entry is
     * {@code {from y, fluid level, fluid id}}; the first starts at {@link Integer#MIN_VALUE}. Returns null for
     * vanilla's shape. */
    static List<int[]> of(Aquifer.FluidPicker picker, int minY, int height, int seaLevel, BlockState[] ids,
                                 boolean aquifers) {
        // Samples 80 blocks beyond each end of the world, e.g. minY -64, height 384 gives -144 to
        // 400.
        int lo = minY - 80;
        int hi = minY + height + 80;
        List<int[]> out = new ArrayList<>();
        int[] last = null;
        for (int y = lo; y <= hi; y++) {
            Aquifer.FluidStatus fluidStatus = status(picker, y);
            // A new interval starts whenever the level or fluid type changes from the previous
            // height.
            if (last == null || last[1] != level(fluidStatus) || ids[last[2]] != type(fluidStatus)) {
                // The first interval reaches down without limit.
                last = new int[]{out.isEmpty() ? Integer.MIN_VALUE : y, level(fluidStatus), id(type(fluidStatus), ids)};
                out.add(last);
                // More than MAX_INTERVALS intervals cannot be emitted, so generation falls back as
                // unsupported.
                if (out.size() > MAX_INTERVALS) throw new ClEmitter.Unsupported(
                        "a global fluid picker with more than " + MAX_INTERVALS + " heights where its fluid changes");
            }
        }
        // With aquifers on, the answers far outside the world must equal those at the ends of the range.
        Aquifer.FluidStatus bottom = status(picker, lo);
        Aquifer.FluidStatus top = status(picker, hi);
        // Without aquifers the far heights are not checked at all.
        for (int y : aquifers ? FAR_BELOW : new int[0]) {
            if (!same(status(picker, y), bottom))
                throw new ClEmitter.Unsupported("a global fluid picker that changes far below the world (at y " + y + ")");
        }
        for (int y : aquifers ? FAR_ABOVE : new int[0]) {
            if (!same(status(picker, y), top))
                throw new ClEmitter.Unsupported("a global fluid picker that changes far above the world (at y " + y + ")");
        }
        // Vanilla's shape: lava at level -54, then the default fluid at sea level from min(-54, sea level) up.
        BlockState fluid = ids[2];
        int split = Math.min(-54, seaLevel);
        BlockState lava = Blocks.LAVA.defaultBlockState();
        // Vanilla's shape needs exactly two intervals; any other count or value returns the full
        // list.
        boolean vanilla = out.size() == 2
                && out.get(0)[1] == -54 && ids[out.get(0)[2]] == lava
                && out.get(1)[0] == split && out.get(1)[1] == seaLevel && ids[out.get(1)[2]] == fluid;
        return vanilla ? null : out;
    }

    private static Aquifer.FluidStatus status(Aquifer.FluidPicker picker, int y) {
        // Every height is asked at all columns; any column disagreeing with the origin makes the
        // picker unsupported.
        Aquifer.FluidStatus first = picker.computeFluid(COLUMNS[0][0], y, COLUMNS[0][1]);
        for (int i = 1; i < COLUMNS.length; i++) {
            Aquifer.FluidStatus fluidStatus = picker.computeFluid(COLUMNS[i][0], y, COLUMNS[i][1]);
            if (!same(fluidStatus, first))
                throw new ClEmitter.Unsupported("a global fluid picker that depends on x or z (at y " + y + ")");
        }
        return first;
    }

    private static boolean same(Aquifer.FluidStatus a, Aquifer.FluidStatus b) {
        return level(a) == level(b) && type(a) == type(b);
    }

    private static int level(Aquifer.FluidStatus s) {
        return ((FluidStatusAccessor) (Object) s).ga2$fluidLevel();
    }

    private static BlockState type(Aquifer.FluidStatus s) {
        return ((FluidStatusAccessor) (Object) s).ga2$fluidType();
    }

    private static int id(BlockState state, BlockState[] ids) {
        // Only fluid states matching ids 0, 2 or 3 can be encoded; any other state is rejected.
        if (state == ids[0]) return 0;
        if (state == ids[2]) return 2;
        if (state == ids[3]) return 3;
        throw new ClEmitter.Unsupported("a global fluid picker giving " + state + ", which the noise step does not place");
    }
}
