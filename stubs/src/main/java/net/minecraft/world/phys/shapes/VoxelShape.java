// Stand-in for Minecraft's VoxelShape: a shape within a block's space, here on a whole-block grid.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean full;

    VoxelShape(boolean full) { this.full = full; }

    boolean full() { return full; }
}
