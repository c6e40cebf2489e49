// Stand-in for Minecraft's BeehiveDecorator: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class BeehiveDecorator extends TreeDecorator {
    private final float probability;

    public BeehiveDecorator(float probability) {
        this.probability = probability;
    }

    /** The nest placing itself is not stood in for; the project replays it on its own. */
    @Override
    public void place(Context context) {
    }
}
