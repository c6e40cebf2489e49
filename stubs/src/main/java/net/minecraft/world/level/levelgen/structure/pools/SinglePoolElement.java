// Stand-in for Minecraft's SinglePoolElement: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement {
}
