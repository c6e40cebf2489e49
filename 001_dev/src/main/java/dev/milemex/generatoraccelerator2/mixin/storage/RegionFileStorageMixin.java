package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.FastRegionWrite;
import dev.milemex.generatoraccelerator2.storage.Ga2RegionStorage;
import dev.milemex.generatoraccelerator2.storage.ParallelRead;
import dev.milemex.generatoraccelerator2.storage.Precompress;
import dev.milemex.generatoraccelerator2.storage.RegionSync;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.profiling.jfr.JvmProfiler;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fast chunk write path, unsynced region file opening, the raw read used by the split chunk load, and
 * the precompressed chunk store.
 *
 * <p>When {@link FastRegionWrite#enabled()} and the region uses deflate, the chunk is written through
 * {@code RegionFile.write} with an already-encoded buffer (precompressed if available), and the vanilla
 * write is cancelled.
 */
@Mixin(value = RegionFileStorage.class, priority = 5000)
public abstract class RegionFileStorageMixin implements Ga2RegionStorage {

    @Override
    public Precompress ga2$precompress() {
        return ga2$precompress;
    }

    @Shadow
    @Final
    private Path folder;

    @Shadow
    private RegionFile getRegionFile(ChunkPos pos) throws IOException {
        throw new AssertionError();
    }

    /** The compressed chunk payloads submitted by the I/O worker (see {@link Ga2RegionStorage}). */
    @Unique
    private final Precompress ga2$precompress = new Precompress();

    /**
     * With null data or the switch off, the precompressed entry is dropped and the vanilla write
     * runs.
     */
    @Inject(method = "write", at = @At("HEAD"), cancellable = true)
    private void ga2$write(ChunkPos pos, @Nullable CompoundTag data, CallbackInfo ci) throws IOException {
        if (data != null && FastRegionWrite.enabled()) {
            // Every path out of this branch must take or discard the precompressed entry for this chunk
            RegionFile file;
            try {
                // Both exception kinds drop the entry and rethrow the original exception
                // unchanged.
                file = getRegionFile(pos);
            } catch (IOException e) {
                ga2$precompress.discard(pos);
                throw e;
            } catch (RuntimeException e) {
                ga2$precompress.discard(pos);
                throw e;
            }
            RegionFileAccessor access = (RegionFileAccessor) file;
            if (access.ga2$version() != RegionFileVersion.VERSION_DEFLATE) {
                // Not deflate: leave the write to vanilla
                ga2$precompress.discard(pos);
                return;
            }
            ByteBuffer payload = null;
            // If precompression was switched off since submission, the entry is dropped rather
            // than used.
            if (Precompress.enabled()) {
                payload = ga2$precompress.take(pos, data);
            } else {
                ga2$precompress.discard(pos);
            }
            // Falls back to encoding here when no matching precompressed payload was taken.
            if (payload == null) {
                payload = FastRegionWrite.encode(data, RegionFileVersion.VERSION_DEFLATE.getId());
            }
            // The first int of the encoded buffer is what the profiler receives as the size.
            JvmProfiler.INSTANCE.onRegionFileWrite(
                    access.ga2$info(), pos, access.ga2$version(), payload.getInt(0));
            access.ga2$write(pos, payload);
            // Cancelled only after the write returns, so the chunk is never written twice. A
            // failing write propagates its exception instead.
            ci.cancel();
        } else {
            ga2$precompress.discard(pos);
        }
    }

    /**
     * Lets {@link RegionSync} decide whether a newly opened region file is opened without sync.
     */
    @ModifyArg(
            method = "getRegionFile",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/world/level/chunk/storage/RegionFile;<init>(Lnet/minecraft/world/level/chunk/storage/RegionStorageInfo;Ljava/nio/file/Path;Ljava/nio/file/Path;Z)V"),
            index = 3)
    private boolean ga2$batchedSync(boolean sync) {
        // Index 3 is the constructor's sync flag, which RegionSync may turn off for this folder.
        return RegionSync.openUnsynced(sync, folder);
    }

    /**
     * Reads the chunk's stream without parsing it, see {@link ParallelRead}. Payloads read through an
     * external chunk stream are parsed here instead.
     */
    @Override
    public Object ga2$readRaw(ChunkPos pos) throws IOException {
        RegionFile file = getRegionFile(pos);
        boolean[] external = ParallelRead.EXTERNAL.get();
        // The flag must be cleared before opening the stream, since the read mixin only ever sets
        // it.
        external[0] = false;
        DataInputStream in = file.getChunkDataInputStream(pos);
        // A null stream means the chunk is absent, reported as an empty Optional.
        if (in == null) {
            return Optional.<CompoundTag>empty();
        }
        if (external[0]) {
            ParallelRead.ON_IO_THREAD.increment();
            // External payloads are parsed and closed here. Any other stream stays open and is
            // owned by whoever consumes the Unparsed result.
            try (DataInputStream stream = in) {
                return Optional.ofNullable(NbtIo.read(stream));
            }
        }
        return new ParallelRead.Unparsed(in);
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void ga2$close(CallbackInfo ci) {
        // Drops all pending precompressed payloads so none outlive the storage.
        ga2$precompress.clear();
    }
}
