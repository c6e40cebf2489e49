// Stand-in for Minecraft's ChunkTaskPriorityQueue: only the members this project calls.
package net.minecraft.server.level;

public class ChunkTaskPriorityQueue<T> {
}
