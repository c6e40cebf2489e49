package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** The chunk parse IOWorkerMixin hands from the IO thread to the worker pool. */
class ParallelReadTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    private static ParallelRead.Unparsed read(byte[] bytes) {
        return new ParallelRead.Unparsed(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    void theReadChunkIsParsedOnThePoolToTheSameTag() throws Exception {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", 4440);
        tag.putString("Status", "minecraft:full");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.write(tag, new DataOutputStream(bytes));

        CompletableFuture<Optional<CompoundTag>> out = new CompletableFuture<>();
        // parseLater completes out on the worker pool rather than on this thread, so out.get waits
        // with a timeout.
        ParallelRead.parseLater(read(bytes.toByteArray()), new ChunkPos(1, 2), out);
        // The expected value is a plain NbtIo.read of the same bytes.
        assertEquals(Optional.of(NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())))),
                out.get(5, TimeUnit.SECONDS));
    }

    @Test
    void aBrokenChunkFailsItsLoadAndOnlyChunkAndEntityStoragesAreSplit() {
        CompletableFuture<Optional<CompoundTag>> out = new CompletableFuture<>();
        // 10 is the NBT compound type id and 0 is only the first byte of its two-byte name length,
        // so the parse runs out of input.
        ParallelRead.parseLater(read(new byte[] {10, 0}), new ChunkPos(0, 0), out);
        // A failed parse completes the future exceptionally rather than with an empty Optional.
        assertThrows(ExecutionException.class, () -> out.get(5, TimeUnit.SECONDS));

        assertTrue(ParallelRead.appliesTo("chunk"));
        assertTrue(ParallelRead.appliesTo("entities"));
        // poi storage is not handed to the pool.
        assertFalse(ParallelRead.appliesTo("poi"));
    }
}
