// Stand-in for Minecraft's BlockRenderDispatcher: draws blocks and liquids (a mixin target here).
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
