// Stand-in for Minecraft's ThrottlingChunkTaskDispatcher: only the members this project calls.
package net.minecraft.server.level;

public class ThrottlingChunkTaskDispatcher extends ChunkTaskDispatcher {
}
