// Stand-in for Minecraft's ChunkTaskDispatcher: only the members this project calls.
package net.minecraft.server.level;

public class ChunkTaskDispatcher {
}
