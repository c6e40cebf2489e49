// Stand-in for Minecraft's UpgradeData: only the members this project calls.
package net.minecraft.world.level.chunk;

/** What an old chunk still needs to be upgraded; EMPTY means nothing. */
public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
