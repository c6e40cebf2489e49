package dev.milemex.generatoraccelerator2.aquifer;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.dfc.runtime.CellSkipper;
import dev.milemex.generatoraccelerator2.platform.Names;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Aquifer;

/** Whether a density cell's blocks all come out air (or free of lava), asked of
 *  the aquifer's fluid picker. */
public final class CellAir {
    private CellAir() {}

    /** Class name prefix of NoiseBasedChunkGenerator's fluid picker lambdas. */
    private static final String VANILLA_PICKER =
            Names.runtimeBinaryClass("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator") + "$$Lambda";
    /** Vanilla's disabled aquifer. */
    private static final String DISABLED_AQUIFER =
            Names.runtimeBinaryClass("net.minecraft.world.level.levelgen.Aquifer$1");

    /**
     * A ClassValue caches the prefix test once per class, so the name check isn't repeated on
     * every call.
     */
    private static final ClassValue<Boolean> VANILLA =
            new ClassValue<>() {
                @Override
                protected Boolean computeValue(Class<?> type) {
                    return type.getName().startsWith(VANILLA_PICKER);
                }
            };

    // Hook gate for the vanilla picker shortcut.
    private static final HookTargets.Hook FLUID_PICKER = HookTargets.hook("noise.fluidPicker");

    /** True for vanilla's fluid picker while its hook is allowed. */
    public static boolean vanillaPicker(Aquifer.FluidPicker picker) {
        // The class test comes first, and the hook gate is only consulted for vanilla's picker.
        return VANILLA.get(picker.getClass()) && FLUID_PICKER.allowed();
    }

    /** True when no block of the cell resolves to lava; vanilla's picker is
     *  asked at the cell's origin only. */
    public static boolean noLava(Aquifer.FluidPicker picker,
                                 int x0, int y0, int z0, int w, int h) {
        // Vanilla's picker only answers the origin; this takes its answer as holding for the whole
        // cell, so another picker with the same class prefix would be trusted the same way.
        if (vanillaPicker(picker)) {
            return !picker.computeFluid(x0, y0, z0).at(y0).is(Blocks.LAVA);
        }
        // For any other picker every block is asked; the cell is w by w across and h high, so a
        // 4x8x4 cell costs 128 calls.
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                for (int z = z0; z < z0 + w; z++) {
                    if (picker.computeFluid(x, y, z).at(y).is(Blocks.LAVA)) return false;
                }
            }
        }
        return true;
    }

    /** True when every block of the cell resolves to air; vanilla's picker is
     *  asked at the cell's origin only. */
    public static boolean allAir(Aquifer.FluidPicker picker,
                                 int x0, int y0, int z0, int w, int h) {
        if (vanillaPicker(picker)) {
            return picker.computeFluid(x0, y0, z0).at(y0).isAir();
        }
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                for (int z = z0; z < z0 + w; z++) {
                    if (!picker.computeFluid(x, y, z).at(y).isAir()) return false;
                }
            }
        }
        return true;
    }

    /** A skipper for this aquifer, or null when every cell must be walked. */
    public static @Nullable CellSkipper of(Aquifer aquifer) {
        // The fast aquifer gives its own answer; it is never sent to the picker-based check.
        if (aquifer instanceof Ga2Aquifer fast) return fast::ga2$cellAir;
        Aquifer.FluidPicker picker = disabledPicker(aquifer);
        // A disabled aquifer with any picker gets the skipper, and allAir itself takes the
        // origin-only shortcut when the picker is vanilla's.
        return picker == null ? null : (x0, y0, z0, w, h) -> allAir(picker, x0, y0, z0, w, h);
    }

    /** The fast aquifer's sky picker, or a disabled aquifer's picker if it is
     *  vanilla's; null otherwise. */
    public static @Nullable Aquifer.FluidPicker skyPicker(Aquifer aquifer) {
        if (aquifer instanceof Ga2Aquifer fast) return fast.ga2$skyPicker();
        Aquifer.FluidPicker picker = disabledPicker(aquifer);
        // Here a disabled aquifer's picker must be vanilla's; other pickers give null.
        return picker != null && vanillaPicker(picker) ? picker : null;
    }

    /** The fluid picker held by a disabled aquifer, or null. */
    public static @Nullable Aquifer.FluidPicker disabledPicker(Aquifer aquifer) {
        return Reflect.fieldOfType(aquifer, DISABLED_AQUIFER, Aquifer.FluidPicker.class)
                instanceof Aquifer.FluidPicker picker ? picker : null;
    }
}
