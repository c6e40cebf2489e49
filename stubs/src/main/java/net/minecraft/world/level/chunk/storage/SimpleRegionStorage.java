// Stand-in for Minecraft's SimpleRegionStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** One kind of region data (chunks, entities, POI) of a level, read by chunk position. */
public class SimpleRegionStorage {
    private final RegionFileStorage storage;

    public SimpleRegionStorage(RegionFileStorage storage) { this.storage = storage; }

    /** The chunk's tag, empty when the region holds none; read on the calling thread. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try {
            // Minecraft's reads through an IOWorker instead.
            return CompletableFuture.completedFuture(Optional.ofNullable(storage.read(pos)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
