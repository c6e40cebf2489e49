// Stand-in for Minecraft's TallSeagrassBlock: two-block-tall seagrass.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class TallSeagrassBlock extends DoublePlantBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = DoublePlantBlock.HALF;

    public TallSeagrassBlock(Properties properties) { super(properties); }
}
