// Stand-in for Minecraft's ChunkDependencies: only the members this project calls.
package net.minecraft.world.level.chunk.status;

import java.util.List;

/** The status each neighbour must have reached, by its distance from the chunk (index 0 = the chunk). */
public final class ChunkDependencies {
    private final List<ChunkStatus> dependencyByRadius;

    public ChunkDependencies(List<ChunkStatus> dependencyByRadius) { this.dependencyByRadius = List.copyOf(dependencyByRadius); }

    public ChunkStatus get(int distance) { return dependencyByRadius.get(distance); }

    /** How many distances are listed: the radius plus one. */
    public int size() { return dependencyByRadius.size(); }
}
