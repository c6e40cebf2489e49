// Stand-in for Minecraft's MultifaceSpreadeableBlock: a multiface block that can spread its faces.
package net.minecraft.world.level.block;

public abstract class MultifaceSpreadeableBlock extends MultifaceBlock {
    protected MultifaceSpreadeableBlock(Properties properties) { super(properties); }

    public abstract MultifaceSpreader getSpreader();
}
