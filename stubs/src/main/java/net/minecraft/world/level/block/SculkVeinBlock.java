// Stand-in for Minecraft's SculkVeinBlock: only the members this project calls.
package net.minecraft.world.level.block;

public class SculkVeinBlock extends MultifaceSpreadeableBlock implements SculkBehaviour {
    private final MultifaceSpreader spreader = new MultifaceSpreader(new MultifaceSpreader.DefaultSpreaderConfig(this));

    public SculkVeinBlock(Properties properties) { super(properties); }

    @Override
    public MultifaceSpreader getSpreader() { return spreader; }
}
