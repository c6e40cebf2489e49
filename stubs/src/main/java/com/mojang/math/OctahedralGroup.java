// Stand-in for Mojang's OctahedralGroup (symmetries of a cube): only the members this project calls, with the axis inversions as constants.
package com.mojang.math;

import net.minecraft.core.Direction;

public enum OctahedralGroup {
    IDENTITY(false, false, false),
    INVERT_X(true, false, false),
    INVERT_Y(false, true, false),
    INVERT_Z(false, false, true);

    private final boolean invertX;
    private final boolean invertY;
    private final boolean invertZ;

    OctahedralGroup(boolean invertX, boolean invertY, boolean invertZ) {
        this.invertX = invertX;
        this.invertY = invertY;
        this.invertZ = invertZ;
    }

    /** The direction this symmetry maps {@code direction} to. */
    public Direction rotate(Direction direction) {
        boolean inverted = switch (direction.getAxis()) {
            case X -> invertX;
            case Y -> invertY;
            case Z -> invertZ;
        };
        return inverted ? direction.getOpposite() : direction;
    }
}
