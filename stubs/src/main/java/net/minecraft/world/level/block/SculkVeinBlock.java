// Stand-in for Minecraft's SculkVeinBlock: only the members this project calls.
package net.minecraft.world.level.block;

public class SculkVeinBlock extends MultifaceSpreadeableBlock implements SculkBehaviour {
    private final MultifaceSpreader spreader = new MultifaceSpreader(new SculkVeinSpreaderConfig(MultifaceSpreader.DEFAULT_SPREAD_ORDER));

    public SculkVeinBlock(Properties properties) { super(properties); }

    @Override
    public MultifaceSpreader getSpreader() { return spreader; }

    /** The vein's spread rules, with its own order of spread kinds. */
    class SculkVeinSpreaderConfig extends MultifaceSpreader.DefaultSpreaderConfig {
        private final MultifaceSpreader.SpreadType[] spreadTypes;

        public SculkVeinSpreaderConfig(MultifaceSpreader.SpreadType... spreadTypes) {
            super(SculkVeinBlock.this);
            this.spreadTypes = spreadTypes;
        }

        @Override
        public MultifaceSpreader.SpreadType[] getSpreadTypes() { return spreadTypes; }
    }
}
