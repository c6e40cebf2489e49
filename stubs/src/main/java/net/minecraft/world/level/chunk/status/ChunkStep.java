// Stand-in for Minecraft's ChunkStep: only the members this project calls.
package net.minecraft.world.level.chunk.status;

/** One generation step: the status it reaches, what its neighbours need, how far it may write, and its work. */
public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies, int blockStateWriteRadius, ChunkStatusTask task) {
}
