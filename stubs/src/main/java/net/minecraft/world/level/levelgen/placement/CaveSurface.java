// Stand-in for Minecraft's CaveSurface: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

public enum CaveSurface {
    CEILING, FLOOR;
}
