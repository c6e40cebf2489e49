// Stand-in for Minecraft's SculkBlock: only the members this project calls.
package net.minecraft.world.level.block;

public class SculkBlock extends Block implements SculkBehaviour {
    public SculkBlock(Properties properties) { super(properties); }
}
