// Stand-in for Minecraft's LiquidBlockRenderer: draws liquids (a mixin target here).
package net.minecraft.client.renderer.block;

public class LiquidBlockRenderer {
}
