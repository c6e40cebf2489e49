/*
 * Adds to each RegionFile the state that RegionSync uses to manage unsynced channels. Every
 * completed chunk write or clear, every flush and the start of each close are reported to
 * RegionSync with this handle. The dirty timestamp and write count are only stored here;
 * RegionSync reads and sets them through the Batched accessors. The closed flag is set before
 * RegionSync is told about the close.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.RegionSync;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-region-file state for batched (unsynced) region channels, reported to {@link RegionSync} on
 * write, clear, flush and close.
 */
@Mixin(value = RegionFile.class, priority = 5000)
public abstract class RegionFileSyncMixin implements RegionSync.Batched {
    @Shadow
    @Final
    private FileChannel file;

    /** Whether this handle was opened unsynced under a claim (set at the end of the constructor). */
    @Unique
    private boolean ga2$batched;

    /**
     * Set by RegionSync through ga2$setDirtySince and volatile, so other threads see the latest
     * value; it is 0 until first set.
     */
    @Unique
    private volatile long ga2$dirtySince;

    @Unique
    private volatile int ga2$dirtyWrites;

    @Unique
    private volatile boolean ga2$closed;

    /**
     * TAIL: runs after the whole constructor body has run.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/level/chunk/storage/RegionStorageInfo;Ljava/nio/file/Path;Ljava/nio/file/Path;Lnet/minecraft/world/level/chunk/storage/RegionFileVersion;Z)V", at = @At("TAIL"))
    private void ga2$claimed(
            RegionStorageInfo info, Path path, Path outermostPath, RegionFileVersion version, boolean isSync,
            CallbackInfo ci) {
        // The && keeps a synced opening from consuming a claim. Only unsynced openings take one,
        // and they count as batched only if a claim was there.
        ga2$batched = !isSync && RegionSync.consumeClaim();
    }

    /**
     * At TAIL, so a write that throws is not reported.
     */
    @Inject(method = "write(Lnet/minecraft/world/level/ChunkPos;Ljava/nio/ByteBuffer;)V", at = @At("TAIL"))
    private void ga2$written(ChunkPos pos, ByteBuffer chunkData, CallbackInfo ci) {
        RegionSync.written(this);
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void ga2$cleared(ChunkPos pos, CallbackInfo ci) {
        RegionSync.written(this);
    }

    @Inject(method = "flush", at = @At("TAIL"))
    private void ga2$flushed(CallbackInfo ci) {
        RegionSync.flushed(this);
    }

    /**
     * HEAD: RegionSync is told before vanilla's close runs on the channel.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void ga2$closing(CallbackInfo ci) {
        ga2$closed = true;
        RegionSync.closing(this);
    }

    @Override
    public boolean ga2$batched() {
        return ga2$batched;
    }

    @Override
    public void ga2$setBatched(boolean batched) {
        ga2$batched = batched;
    }

    @Override
    public long ga2$dirtySince() {
        return ga2$dirtySince;
    }

    @Override
    public void ga2$setDirtySince(long nanos) {
        ga2$dirtySince = nanos;
    }

    @Override
    public int ga2$dirtyWrites() {
        return ga2$dirtyWrites;
    }

    @Override
    public void ga2$setDirtyWrites(int n) {
        ga2$dirtyWrites = n;
    }

    @Override
    public boolean ga2$closed() {
        return ga2$closed;
    }

    @Override
    public FileChannel ga2$channel() {
        return file;
    }
}
