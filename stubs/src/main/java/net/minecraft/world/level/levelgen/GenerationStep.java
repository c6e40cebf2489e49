// Stand-in for Minecraft's GenerationStep: only the members this project calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR, LIQUID
    }
}
