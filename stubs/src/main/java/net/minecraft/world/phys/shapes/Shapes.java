// Stand-in for Minecraft's Shapes: the empty and the full-block shape, and how shapes combine.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(true);
    private static final VoxelShape EMPTY = new VoxelShape(false);

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape empty() { return EMPTY; }

    /** True if {@code op} over the two shapes leaves some part filled. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Only whole shapes compared; Minecraft merges their cells.
        return op.apply(a.full(), b.full());
    }

    /** True if the two faces together cover the whole face between two blocks. */
    public static boolean faceShapeOccludes(VoxelShape a, VoxelShape b) {
        return a.full() || b.full();
    }
}
