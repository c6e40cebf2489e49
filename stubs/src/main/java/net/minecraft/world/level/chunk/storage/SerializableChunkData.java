// Stand-in for Minecraft's SerializableChunkData: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

public final class SerializableChunkData {
    /** The chunk this data describes, as a proto chunk of the level (no stored sections are modeled). */
    public ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo info, ChunkPos pos) {
        // Stored data is ignored, unlike in Minecraft's.
        return new ProtoChunk(pos, UpgradeData.EMPTY, level, level.registryAccess().lookupOrThrow(Registries.BIOME), null);
    }
}
