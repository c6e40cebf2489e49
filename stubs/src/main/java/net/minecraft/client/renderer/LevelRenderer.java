// Stand-in for Minecraft's LevelRenderer: draws the level (a mixin target here).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
