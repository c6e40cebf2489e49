// Stand-in for Minecraft's NetherWorldCarver: only named by class by this project.
package net.minecraft.world.level.levelgen.carver;

public class NetherWorldCarver extends CaveWorldCarver {
}
