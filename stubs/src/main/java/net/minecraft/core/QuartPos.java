// Stand-in for Minecraft's QuartPos (quarter-section biome coordinates): only the members this project calls.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }

    public static int toSection(int quart) { return quart >> 2; }
}
