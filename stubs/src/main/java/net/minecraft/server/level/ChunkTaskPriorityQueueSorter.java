// Stand-in for Minecraft's ChunkTaskPriorityQueueSorter: only the members this project calls.
package net.minecraft.server.level;

public class ChunkTaskPriorityQueueSorter {
}
