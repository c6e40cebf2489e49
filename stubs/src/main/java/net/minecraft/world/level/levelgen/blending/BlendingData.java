// Stand-in for Minecraft's BlendingData: only the members this project calls.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
