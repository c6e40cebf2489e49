// Stand-in for Minecraft's BooleanOp: how two shapes' cells are combined.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp NOT_SAME = (a, b) -> a != b;

    boolean apply(boolean first, boolean second);
}
