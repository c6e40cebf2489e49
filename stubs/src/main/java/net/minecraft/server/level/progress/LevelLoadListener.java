// Stand-in for Minecraft's LevelLoadListener: only the members this project calls.
package net.minecraft.server.level.progress;

public interface LevelLoadListener {
}
