// Stand-in for Minecraft's ChunkStatusTasks: only the members this project calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatusTasks {
}
