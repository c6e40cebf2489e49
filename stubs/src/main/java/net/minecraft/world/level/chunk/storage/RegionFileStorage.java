// Stand-in for Minecraft's RegionFileStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

/** The region files (r.X.Z.mca) of one folder, opened on first use. */
public class RegionFileStorage implements AutoCloseable {
    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
    private final RegionStorageInfo info;
    private final Path folder;
    private final boolean sync;

    public RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
        this.info = info;
        this.folder = folder;
        this.sync = sync;
    }

    public RegionStorageInfo info() { return info; }

    private synchronized RegionFile getRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.pack(pos.x() >> 5, pos.z() >> 5);
        // This stub keeps every opened region file until close. Minecraft caps the cache at 256
        // files and closes the least recently used one to make room.
        RegionFile file = regionCache.get(key);
        if (file != null) return file;
        Files.createDirectories(folder);
        Path path = folder.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca");
        file = new RegionFile(info, path, folder, sync);
        regionCache.put(key, file);
        return file;
    }

    @Nullable
    public CompoundTag read(ChunkPos pos) throws IOException {
        try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.read(in);
        }
    }

    /** Stores the chunk's tag (uncompressed), or forgets the chunk when the tag is null. */
    protected void write(ChunkPos pos, @Nullable CompoundTag tag) throws IOException {
        RegionFile file = getRegionFile(pos);
        if (tag == null) {
            file.clear(pos);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This stub always writes the payload uncompressed. Minecraft compresses it with the
        // selected version, which is deflate by default, and moves an oversized payload to an
        // external .mcc file.
        out.writeInt(0);
        out.writeByte(RegionFileVersion.VERSION_NONE.getId());
        NbtIo.write(tag, out);
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        buffer.putInt(0, buffer.remaining() - 4);
        file.write(pos, buffer);
    }

    @Override
    public synchronized void close() throws IOException {
        for (RegionFile file : regionCache.values()) file.close();
        regionCache.clear();
    }

    /** Reads the chunk's tag, if any, into the visitor. */
    public void scanChunk(ChunkPos pos, StreamTagVisitor visitor) throws IOException {
        CompoundTag tag = read(pos);
        if (tag != null) tag.acceptAsRoot(visitor);
    }
}
