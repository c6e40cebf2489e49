// Stand-in for Minecraft's Rotation: the four quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final Direction[] CLOCKWISE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The direction turned by this rotation; up and down stay. */
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        int i = java.util.Arrays.asList(CLOCKWISE).indexOf(d);
        return CLOCKWISE[(i + ordinal()) % 4]; // the ordinal counts clockwise quarter turns
    }
}
