/*
 * Checks ChunkPackets against the packet's own section encoding, using real chunks whose sections
 * carry a version counter that rises on every block change. Each test builds chunks with chunk(),
 * prepares a batch, then takes each chunk's bytes and compares them with plain(), which writes
 * every section in order into a fresh buffer. The class tests these rules: a chunk's bytes can be
 * taken only once; an edit made after preparing makes take return null and counts as stale; and a
 * batch is seen only by the thread that prepared it, until clear. It also checks that a batch of
 * one chunk prepares nothing. The ChunkLoadStats counters are shared by the whole run, so each
 * check reads a counter first and asserts only the increase.
 */
package dev.milemex.generatoraccelerator2.chunkload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.junit.jupiter.api.Test;

/**
 * PlayerChunkSenderMixin prepares each batch with ChunkPackets.prepare; ChunkPacketDataMixin then takes the bytes in
 * place of the packet's own encoding of each chunk's sections, which they must equal.
 */
class ChunkPacketsTest {

    /** LevelChunkSection as SectionVersionMixin makes it: its version rises with every block change. */
    static final class VersionedSection extends LevelChunkSection implements SectionVersion {
        /**
         * Starts at 0 and counts setBlockState calls on this section; it is the only state this
         * subclass adds to LevelChunkSection.
         */
        private long version;

        VersionedSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
            super(states, biomes);
        }

        @Override
        public long ga2$version() { return version; }

        /**
         * The counter rises before the call is passed on, so every call counts as a change, even
         * one that sets the state already there.
         */
        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
            version++;
            return super.setBlockState(x, y, z, state, useLocks);
        }
    }

    /** A level of 4 sections (y 0 to 63); it holds no chunks of its own. */
    static final class TestLevel extends Level {
        /**
         * A height of 64 from y 0 gives four 16-high sections, which is why chunk() builds exactly
         * four. The overrides below answer with no chunks, air, or no-ops.
         */
        TestLevel() { super(Level.OVERWORLD, null, new DimensionType(0, 64), false); }
        @Override public ChunkAccess getChunk(int x, int z) { return null; }
        @Override public boolean hasChunk(int x, int z) { return false; }
        @Override public Holder<Biome> getBiome(BlockPos pos) { return null; }
        @Override public int getSeaLevel() { return 63; }
        @Override public int getHeight(Heightmap.Types type, int x, int z) { return 0; }
        @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
        @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
        @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
        @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
        @Override public long nextSubTickCount() { return 0; }
        @Override public void scheduleTick(BlockPos pos, Block block, int delay) {}
        @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
    }

    /**
     * One level shared by every chunk the tests build.
     */
    private static final Level LEVEL = new TestLevel();
    private static final Strategy<BlockState> STATES = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
    private static final IdMapper<Holder<Biome>> BIOME_IDS = new IdMapper<>();
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(null));
    static {
        // Runs before BIOMES below is initialised, because static initialisers run in text order,
        // so the biome strategy is built over a mapper that already holds PLAINS.
        BIOME_IDS.add(PLAINS);
        // what the mixin plugin records after inspecting the packet data constructor: no foreign mixin on it
        dev.milemex.generatoraccelerator2.compat.HookTargets.record("chunkLoad.packetPrep", List.of());
    }
    /**
     * PLAINS is the only biome id, so every biome container holds that single value.
     */
    private static final Strategy<Holder<Biome>> BIOMES = Strategy.createForBiomes(BIOME_IDS);

    /** A full chunk with a few blocks set, as the chunk map holds it. */
    static LevelChunk chunk(int cx, int cz) {
        // Four sections, to match the four of TestLevel's height.
        LevelChunkSection[] sections = new LevelChunkSection[4];
        for (int i = 0; i < sections.length; i++) {
            // Each section starts as all air with plains biomes; only VersionedSection's counter
            // tracks later edits.
            sections[i] = new VersionedSection(new PalettedContainer<>(Blocks.AIR.defaultBlockState(), STATES),
                    new PalettedContainer<>(PLAINS, BIOMES));
        }
        ProtoChunk proto = new ProtoChunk(new ChunkPos(cx, cz), UpgradeData.EMPTY, sections, new ProtoChunkTicks<>(),
                new ProtoChunkTicks<>(), LEVEL, null, null);
        LevelChunk chunk = new LevelChunk(LEVEL, proto, null);
        // The chunk at cx gets 20 + cx blocks: 20 for cx 0, 21 for cx 1 and 22 for cx 2. Each
        // chunk's bytes therefore differ, so a take that returned another chunk's bytes would fail
        // the comparison. All of these blocks fall in y 0 to 21, which is the first two sections.
        for (int y = 0; y < 20 + cx; y++) {
            // Stone where y is a multiple of 3 (0, 3, 6, ...) and cobblestone elsewhere, so each
            // edited section's palette holds more than one state.
            chunk.setBlockState(new BlockPos(cx * 16 + (y & 15), y, cz * 16 + 3), y % 3 == 0 ? Blocks.STONE.defaultBlockState()
                    : Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        return chunk;
    }

    /** What the packet writes for the chunk without GA2: every section, in order. */
    private static byte[] plain(LevelChunk chunk) {
        // This is the reference encoding: each section's write output goes into one buffer, in
        // section order.
        io.netty.buffer.ByteBuf out = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        for (LevelChunkSection section : chunk.getSections()) section.write(buf);
        // The array is sized to writerIndex, not to the buffer's capacity, so only the written
        // bytes are compared.
        byte[] bytes = new byte[out.writerIndex()];
        out.getBytes(0, bytes);
        return bytes;
    }

    @Test
    void preparedBytesEqualThePacketsOwnEncodingAndAreTakenOnce() {
        LevelChunk a = chunk(0, 0);
        LevelChunk b = chunk(1, 0);
        LevelChunk c = chunk(2, 0);
        long used = ChunkLoadStats.PREPARED_USED.sum();
        ChunkPackets.prepare(List.of(a, b, c));

        // Taken in the order a, c, b, not the order they were prepared, so the lookup must find
        // each chunk's own bytes and not rely on its place in the batch.
        assertArrayEquals(plain(a), ChunkPackets.take(a));
        assertArrayEquals(plain(c), ChunkPackets.take(c));
        assertArrayEquals(plain(b), ChunkPackets.take(b));
        assertEquals(used + 3, ChunkLoadStats.PREPARED_USED.sum());
        // taken once: the next packet of the same chunk encodes for itself
        assertNull(ChunkPackets.take(a));
    }

    @Test
    void aChunkEditedAfterPreparingIsEncodedAsUsualAndASingleChunkIsNotPrepared() throws Exception {
        LevelChunk a = chunk(0, 0);
        LevelChunk b = chunk(1, 0);
        ChunkPackets.prepare(List.of(a, b));
        // Sets y 40, in the third section (y 32 to 47), which chunk() left as air. This raises
        // that section's version after prepare ran.
        a.setBlockState(new BlockPos(5, 40, 5), Blocks.STONE.defaultBlockState(), 3);
        long stale = ChunkLoadStats.PREPARED_STALE.sum();
        assertNull(ChunkPackets.take(a));
        assertEquals(stale + 1, ChunkLoadStats.PREPARED_STALE.sum());
        assertArrayEquals(plain(b), ChunkPackets.take(b));

        // a batch is only for its own send: another thread, a cleared batch or a batch of one finds nothing
        ChunkPackets.prepare(List.of(a, b));
        byte[][] other = new byte[1][];
        // The array cell carries the result out of the lambda, and join makes the thread's write
        // visible here before it is checked.
        Thread thread = new Thread(() -> other[0] = ChunkPackets.take(a));
        thread.start();
        thread.join();
        assertNull(other[0]);
        // Once cleared, this thread finds nothing either, even for a chunk prepared just before.
        ChunkPackets.clear();
        assertNull(ChunkPackets.take(a));
        ChunkPackets.prepare(List.of(a));
        assertNull(ChunkPackets.take(a));
    }
}
