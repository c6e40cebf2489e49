// Stand-in for Minecraft's ChunkGenerationTask: only the members this project calls.
package net.minecraft.server.level;

public class ChunkGenerationTask {
}
