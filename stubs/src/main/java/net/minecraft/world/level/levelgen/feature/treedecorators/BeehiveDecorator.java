// Stand-in for Minecraft's BeehiveDecorator: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import net.minecraft.core.Direction;

public class BeehiveDecorator extends TreeDecorator {
    /** The side a nest faces in world generation; a nest goes on any horizontal side but the one opposite. */
    private static final Direction WORLDGEN_FACING = Direction.SOUTH;
    private static final Direction[] SPAWN_DIRECTIONS = {Direction.EAST, Direction.SOUTH, Direction.WEST};
    private final float probability;

    public BeehiveDecorator(float probability) {
        this.probability = probability;
    }

    /** The nest placing itself is not stood in for; the project replays it on its own. */
    @Override
    public void place(Context context) {
    }
}
