/*
 * Lets code holding a RegionFile, cast to this interface, read its compression version and storage
 * info and call its write with an already-encoded chunk buffer.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor view over {@link RegionFile}'s non-public members. Adds no behavior.
 */
@Mixin(value = RegionFile.class, priority = 5000)
public interface RegionFileAccessor {
    @Accessor("version")
    RegionFileVersion ga2$version();

    @Accessor("info")
    RegionStorageInfo ga2$info();

    /**
     * Passes on the IOException that write declares, so callers must handle file errors.
     */
    @Invoker("write")
    void ga2$write(ChunkPos pos, ByteBuffer chunkData) throws IOException;
}
