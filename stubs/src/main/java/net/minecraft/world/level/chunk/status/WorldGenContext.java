// Stand-in for Minecraft's WorldGenContext: only the members this project calls.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What generation steps of a level work with. */
public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
