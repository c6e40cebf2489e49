// Stand-in for Minecraft's ServerLevelData: only the members this project calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    long getGameTime();
}
