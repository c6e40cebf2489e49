package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.mixin.storage.ListTagInvoker;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.junit.jupiter.api.Test;

/** ChunkSerializerOffsetsMixin's PostProcessingTags.pack against the game's packOffsets, byte for byte. */
class PostProcessingTagsTest {

    @Test
    void packsTheOffsetsAsTheGameDoes() throws Exception {
        MixinTestHost.run(Packs.class, null, ListTagInvoker.class.getName());
    }

    public static final class Packs implements Runnable {
        @Override
        public void run() {
            // lists[0] stays null and lists[2] is empty, so both absent and empty entries are
            // packed. 4095 is the highest of a section's 0..4095 positions.
            ShortList[] lists = new ShortList[4];
            lists[1] = new ShortArrayList(new short[] {5, 300, 4095});
            lists[2] = new ShortArrayList();
            lists[3] = new ShortArrayList(new short[] {7});
            ListTag fast = PostProcessingTags.pack(lists);
            ListTag plain = ChunkSerializer.packOffsets(lists);
            assertEquals(plain, fast);
            // Equal tags are not enough. The written bytes must match too, so the on-disk form is
            // the game's.
            assertArrayEquals(bytes(plain), bytes(fast));
        }

        private static byte[] bytes(ListTag list) {
            // NbtIo.write takes a compound, so the list is wrapped under its usual key.
            CompoundTag tag = new CompoundTag();
            tag.put("PostProcessing", list);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                NbtIo.write(tag, new DataOutputStream(out));
            } catch (IOException e) {
                // Writing to a ByteArrayOutputStream is not expected to fail. The checked
                // exception is rethrown so bytes can be used inside assertions.
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }
}
