// Stand-in for Minecraft's RegionFile: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

/**
 * A region file of 32x32 chunks: a 4 KiB table of (sector << 8 | sector count) per chunk, then each
 * chunk as a 4-byte length, a version byte (bit 7: payload in an external .mcc file) and the payload.
 */
public class RegionFile implements AutoCloseable {
    private static final int SECTOR_BYTES = 4096;
    private final RegionStorageInfo info;
    private final Path path;
    private final Path externalFileDir;
    private final RegionFileVersion version;
    private final FileChannel file;
    private final int[] offsets = new int[1024];

    public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, boolean sync) throws IOException {
        this(info, path, externalFileDir, RegionFileVersion.getSelected(), sync);
    }

    public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, RegionFileVersion version, boolean sync) throws IOException {
        this.info = info;
        this.path = path;
        this.externalFileDir = externalFileDir;
        this.version = version;
        this.file = sync
                ? FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DSYNC)
                : FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        ByteBuffer header = ByteBuffer.allocate(SECTOR_BYTES);
        while (header.hasRemaining() && file.read(header, header.position()) > 0) {
        }
        header.flip();
        for (int i = 0; i < 1024 && header.remaining() >= 4; i++) offsets[i] = header.getInt();
    }

    private static int index(ChunkPos pos) { return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32; }

    /** The chunk's decompressed payload, or null when the region holds none for it. */
    @Nullable
    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int offset = offsets[index(pos)];
        if (offset == 0) return null;
        int sector = offset >> 8, count = offset & 255;
        ByteBuffer buf = ByteBuffer.allocate(count * SECTOR_BYTES);
        file.read(buf, (long) sector * SECTOR_BYTES);
        buf.flip();
        if (buf.remaining() < 5) return null;
        int length = buf.getInt();
        byte versionId = buf.get();
        if (length == 0) return null;
        if ((versionId & 0x80) != 0) return createExternalChunkInputStream(pos, (byte) (versionId & 0x7F));
        int size = Math.min(length - 1, buf.remaining());
        return createChunkInputStream(pos, versionId, new ByteArrayInputStream(buf.array(), buf.position(), size));
    }

    /** The payload kept in the chunk's external .mcc file, decompressed. */
    @Nullable
    private DataInputStream createExternalChunkInputStream(ChunkPos pos, byte versionId) throws IOException {
        return createChunkInputStream(pos, versionId, Files.newInputStream(externalFileDir.resolve("c." + pos.x() + "." + pos.z() + ".mcc")));
    }

    private static DataInputStream createChunkInputStream(ChunkPos pos, byte versionId, InputStream raw) throws IOException {
        RegionFileVersion v = RegionFileVersion.fromId(versionId & 0x7F);
        if (v == null) throw new IOException("Chunk " + pos + " has an unknown compression id " + (versionId & 0x7F));
        return new DataInputStream(v.wrap(raw));
    }

    /** Stores the chunk's buffer (length, version byte, payload) in new sectors at the end of the file. */
    protected synchronized void write(ChunkPos pos, ByteBuffer chunkData) throws IOException {
        int sectors = (chunkData.remaining() + SECTOR_BYTES - 1) / SECTOR_BYTES;
        // New sectors always go after the file's end and no timestamp is written; Minecraft's
        // RegionFile reuses free sectors from its bitmap and records a timestamp in the second
        // header sector.
        int sector = (int) Math.max(2, (file.size() + SECTOR_BYTES - 1) / SECTOR_BYTES);
        file.write(chunkData.duplicate(), (long) sector * SECTOR_BYTES);
        setOffset(pos, sector << 8 | sectors);
    }

    /** Forgets the chunk's sectors. */
    public synchronized void clear(ChunkPos pos) throws IOException { setOffset(pos, 0); }

    private void setOffset(ChunkPos pos, int offset) throws IOException {
        offsets[index(pos)] = offset;
        file.write(ByteBuffer.allocate(4).putInt(0, offset), (long) index(pos) * 4);
    }

    public void flush() throws IOException { file.force(true); }

    @Override
    public void close() throws IOException { file.close(); }
}
