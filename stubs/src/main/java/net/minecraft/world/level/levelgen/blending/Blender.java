// Stand-in for Minecraft's Blender: the no-blending blender, which leaves densities unchanged.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }

    /** The stand-in keeps no old-chunk data, so every region blends as empty. */
    public static Blender of(WorldGenRegion region) {
        return EMPTY;
    }

    public double blendDensity(DensityFunction.FunctionContext context, double density) {
        return density;
    }
}
