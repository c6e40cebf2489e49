// Stand-in for Minecraft's ChunkType: only the members this project calls.
package net.minecraft.world.level.chunk.status;

public enum ChunkType {
    PROTOCHUNK,
    LEVELCHUNK
}
