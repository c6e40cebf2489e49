package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The region write payload as RegionFileStorageMixin writes it, and the precompressed one IOWorkerMixin queues. */
class FastRegionWriteTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /**
     * Both hooks are recorded as inspected with no foreign mixins before any test runs.
     * Precompress.enabled() is asserted true below.
     */
    @BeforeAll
    static void hooksInspected() {
        HookTargets.record(HookTargets.STORAGE_REGION_WRITE, List.of());
        HookTargets.record(HookTargets.STORAGE_PRECOMPRESS, List.of());
    }

    private static CompoundTag chunkTag(int seed) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        for (int y = 0; y < 8; y++) {
            CompoundTag section = new CompoundTag();
            section.putInt("Y", y);
            long[] data = new long[256];
            // Values 0..6 repeat, so the section data compresses well.
            for (int i = 0; i < data.length; i++) data[i] = (i * 31L + y * seed) % 7;
            section.put("data", new LongArrayTag(data));
            section.put("name", StringTag.valueOf("section " + y));
            sections.add(section);
        }
        tag.put("sections", sections);
        return tag;
    }

    /** The game's chunk write: a length, the compression id, then the NBT through a DeflaterOutputStream. */
    private static byte[] vanillaPayload(CompoundTag tag) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(body))) {
            net.minecraft.nbt.NbtIo.write(tag, out);
        }
        // 5 = a 4-byte length plus 1 compression id byte. The length counts the id byte and the
        // body, but not itself.
        ByteBuffer payload = ByteBuffer.allocate(5 + body.size());
        payload.putInt(body.size() + 1).put((byte) RegionFileVersion.VERSION_DEFLATE.getId()).put(body.toByteArray());
        return payload.array();
    }

    private static byte[] bytes(ByteBuffer b) {
        // Honours the array offset, position and limit, because encode may return a buffer that
        // does not start at index 0 of its array.
        return Arrays.copyOfRange(b.array(), b.arrayOffset() + b.position(), b.arrayOffset() + b.limit());
    }

    @Test
    void atLevelSixTheBytesAreTheGamesAndAtOneTheyReadBack() throws Exception {
        CompoundTag tag = chunkTag(3);
        // Deflater's default level is 6, so at 6 the bytes must match the DeflaterOutputStream the
        // game uses.
        FastRegionWrite.LEVEL = 6;
        try {
            assertArrayEquals(vanillaPayload(tag), bytes(FastRegionWrite.encode(tag, RegionFileVersion.VERSION_DEFLATE.getId())));
        } finally {
            // 0 means the configured default, which the next assertion shows to be 1.
            FastRegionWrite.LEVEL = 0;
        }
        // the configured default, level 1: the game's reader gets the same tag back
        assertEquals(1, FastRegionWrite.level());
        byte[] payload = bytes(FastRegionWrite.encode(tag, RegionFileVersion.VERSION_DEFLATE.getId()));
        // The length field equals the payload minus its own 4 bytes.
        assertEquals(payload.length - 4, ByteBuffer.wrap(payload).getInt());
        assertEquals(RegionFileVersion.VERSION_DEFLATE.getId(), payload[4]);
        // Skips the 4 length bytes and the id byte.
        CompoundTag back = net.minecraft.nbt.NbtIo.read(new DataInputStream(
                new InflaterInputStream(new ByteArrayInputStream(payload, 5, payload.length - 5))));
        assertEquals(tag, back);
    }

    @Test
    void precompressedBytesServeOnlyTheSameTag() throws Exception {
        assertTrue(Precompress.enabled());
        Precompress queue = new Precompress();
        ChunkPos pos = new ChunkPos(4, -2);
        CompoundTag tag = chunkTag(5);
        byte[] inline = bytes(FastRegionWrite.encode(tag, RegionFileVersion.VERSION_DEFLATE.getId()));

        // queued by the IO worker, taken by the write with the same tag instance (waiting if the worker is on it)
        queue.submit(pos, tag);
        // take may return null, for example when the job was not taken in time. The bytes are
        // compared only when something was served.
        ByteBuffer taken = queue.take(pos, tag);
        if (taken != null) {
            assertArrayEquals(inline, bytes(taken));
        }
        // nothing queued any more: the write compresses inline
        assertNull(queue.take(pos, tag));

        // a write with other NBT than the queued one compresses inline, and the stale job is gone
        queue.submit(pos, tag);
        // The copy equals the tag by content but is a different instance, and it is not served. So
        // take matches by instance, and the miss also drops the queued job.
        assertNull(queue.take(pos, tag.copy()));
        assertNull(queue.take(pos, tag));

        // a discarded chunk leaves nothing to take
        queue.submit(pos, tag);
        queue.discard(pos);
        assertNull(queue.take(pos, tag));
    }

    @Test
    void theWorkersCompressionIsUsedOnceItHasFinished() throws Exception {
        Precompress queue = new Precompress();
        ChunkPos pos = new ChunkPos(0, 0);
        CompoundTag tag = chunkTag(9);
        byte[] inline = bytes(FastRegionWrite.encode(tag, RegionFileVersion.VERSION_DEFLATE.getId()));
        // USED adds up over the run, so the check is on the increase.
        long used = Precompress.USED.sum();
        queue.submit(pos, tag);
        // let the worker take the job before the write comes
        assertTrue(java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, java.util.concurrent.TimeUnit.SECONDS));
        ByteBuffer taken = queue.take(pos, tag);
        assertNotNull(taken);
        assertArrayEquals(inline, bytes(taken));
        // Exactly one precompressed payload was used.
        assertEquals(used + 1, Precompress.USED.sum());
    }
}
