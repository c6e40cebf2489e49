// Stand-in for Minecraft's ChunkSerializer (the chunk tag reader and writer of the versions before SerializableChunkData): only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.status.ChunkType;

public final class ChunkSerializer {
    private ChunkSerializer() {}

    /** A tag saved at the full status holds a level chunk; any other tag a proto chunk. */
    public static ChunkType getChunkTypeFromTag(@Nullable CompoundTag tag) {
        return tag != null && "minecraft:full".equals(tag.getStringOr("Status", ""))
                ? ChunkType.LEVELCHUNK : ChunkType.PROTOCHUNK;
    }
}
