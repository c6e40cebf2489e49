// Stand-in for Minecraft's ChunkStatus: only the members this project calls.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.Heightmap;

/** The generation stages of a chunk, in order; each knows its index and the heightmaps kept after it. */
public class ChunkStatus {
    public static final EnumSet<Heightmap.Types> WORLDGEN_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    public static final EnumSet<Heightmap.Types> FINAL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    private static final List<ChunkStatus> STATUSES = new ArrayList<>();

    public static final ChunkStatus EMPTY = register("empty", null, WORLDGEN_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts", EMPTY, WORLDGEN_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references", STRUCTURE_STARTS, WORLDGEN_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus BIOMES = register("biomes", STRUCTURE_REFERENCES, WORLDGEN_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus NOISE = register("noise", BIOMES, WORLDGEN_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus SURFACE = register("surface", NOISE, WORLDGEN_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus CARVERS = register("carvers", SURFACE, FINAL_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus FEATURES = register("features", CARVERS, FINAL_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light", FEATURES, FINAL_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus LIGHT = register("light", INITIALIZE_LIGHT, FINAL_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus SPAWN = register("spawn", LIGHT, FINAL_HEIGHTMAPS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus FULL = register("full", SPAWN, FINAL_HEIGHTMAPS, ChunkType.LEVELCHUNK);

    private final String name;
    private final int index;
    @Nullable private final ChunkStatus parent;
    private final EnumSet<Heightmap.Types> heightmapsAfter;
    private final ChunkType chunkType;

    private ChunkStatus(String name, @Nullable ChunkStatus parent, EnumSet<Heightmap.Types> heightmapsAfter, ChunkType chunkType) {
        this.name = name;
        this.parent = parent;
        this.index = parent == null ? 0 : parent.index + 1;
        this.heightmapsAfter = heightmapsAfter;
        this.chunkType = chunkType;
    }

    /**
     * Statuses go into a private list in this stub. Minecraft registers each one in its chunk
     * status registry under the given name.
     */
    private static ChunkStatus register(String name, @Nullable ChunkStatus parent, EnumSet<Heightmap.Types> heightmaps, ChunkType type) {
        ChunkStatus status = new ChunkStatus(name, parent, heightmaps, type);
        STATUSES.add(status);
        return status;
    }

    /** Every status, from EMPTY to FULL. */
    public static List<ChunkStatus> getStatusList() { return List.copyOf(STATUSES); }

    public int getIndex() { return index; }

    public String getName() { return name; }

    public ChunkType getChunkType() { return chunkType; }

    public EnumSet<Heightmap.Types> heightmapsAfter() { return heightmapsAfter; }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }

    public boolean isOrBefore(ChunkStatus other) { return index <= other.index; }

    public boolean isBefore(ChunkStatus other) { return index < other.index; }

    @Override
    public String toString() { return name; }
}
