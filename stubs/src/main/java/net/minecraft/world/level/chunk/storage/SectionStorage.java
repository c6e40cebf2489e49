// Stand-in for Minecraft's SectionStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Per-section data of a level (points of interest), read a chunk column at a time from its region storage. */
public class SectionStorage<R, P> {
    private final SimpleRegionStorage simpleRegionStorage;
    /** The tag read for each column (packed ChunkPos); empty when the region held none. */
    private final Long2ObjectMap<Optional<CompoundTag>> columns = new Long2ObjectOpenHashMap<>();

    public SectionStorage(SimpleRegionStorage simpleRegionStorage) { this.simpleRegionStorage = simpleRegionStorage; }

    /** Reads the column's tag and keeps it. */
    protected void readColumn(ChunkPos pos) {
        // A failed read throws here; Minecraft's logs it and keeps empty.
        Optional<CompoundTag> tag = tryRead(pos).join();
        columns.put(pos.pack(), tag);
    }

    private CompletableFuture<Optional<CompoundTag>> tryRead(ChunkPos pos) {
        return simpleRegionStorage.read(pos);
    }
}
