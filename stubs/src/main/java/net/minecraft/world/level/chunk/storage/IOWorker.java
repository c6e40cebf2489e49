// Stand-in for Minecraft's IOWorker: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Reads and writes a region storage's chunks off the main thread, keeping writes not yet done. */
public class IOWorker {
    private final RegionFileStorage storage;

    public IOWorker(RegionFileStorage storage) { this.storage = storage; }

    /** A write waiting to be done: the data (null deletes) and the future completed when written. */
    public static class PendingStore {
        @Nullable public CompoundTag data;
        public final CompletableFuture<Void> result = new CompletableFuture<>();

        public PendingStore(@Nullable CompoundTag data) { this.data = data; }
    }
}
