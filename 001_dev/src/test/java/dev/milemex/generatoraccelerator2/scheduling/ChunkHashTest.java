package dev.milemex.generatoraccelerator2.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.milemex.generatoraccelerator2.dfc.verify.DfcCommand;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.junit.jupiter.api.Test;

/** {@code /ga2 bench hash}: the fingerprint of a square of full chunks, over every block state in order. */
class ChunkHashTest {
    /** The chunk map with the holders the game's scheduling would have made for full chunks. */
    static final class Holders extends ChunkMap {
        /**
         * Keyed by packed chunk position; both lookups below read this one map.
         */
        final Long2ObjectOpenHashMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();
        Holders() { super(null, null, null, null, null, null); }
        @Override protected ChunkHolder getVisibleChunkIfPresent(long pos) { return holders.get(pos); }
        @Override protected ChunkHolder getUpdatingChunkIfPresent(long pos) { return holders.get(pos); }

        /** The chunk becomes full at its position, as when generation completes its ticket. */
        void put(LevelChunk chunk) { holders.put(chunk.getPos().pack(), new Full(chunk)); }
    }

    static final class Full extends ChunkHolder {
        Full(LevelChunk chunk) {
            super(chunk.getPos(), 33);
            // The holder reports the chunk as FULL at once, without any scheduling.
            completeFuture(ChunkStatus.FULL, chunk);
        }
    }

    /** An overworld 32 blocks high whose chunk map is the given one. */
    static ServerLevel level(MinecraftServer server, Holders map) throws Exception {
        // Min Y 0 and height 32 give the two sections each chunk is built with.
        ServerLevel level = new ServerLevel(server, null, Level.OVERWORLD,
                new LevelStem(Holder.direct(new DimensionType(0, 32)), null), null, null, 0L, false);
        // Looked up by field name, so a rename in ServerChunkCache breaks this. getChunkNow then
        // reads the holders above.
        Field chunkMap = ServerChunkCache.class.getDeclaredField("chunkMap");
        chunkMap.setAccessible(true);
        chunkMap.set(level.getChunkSource(), map);
        return level;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LevelChunkSection section() {
        var states = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        var air = Blocks.AIR.defaultBlockState();
        // The second container, built from block states, fills the biome slot; the raw cast lets
        // it pass.
        return new LevelChunkSection(new PalettedContainer<>(air, states), (PalettedContainer) new PalettedContainer<>(air, states));
    }

    /** Four layers of stone at the bottom and one dirt block whose place depends on the chunk's position. */
    static LevelChunk chunk(ServerLevel level, int x, int z) {
        LevelChunkSection[] sections = {section(), section()};
        // 4 layers of 256 blocks give 1024 stone per chunk; nine chunks give the 9216 counted
        // below.
        for (int y = 0; y < 4; y++)
            for (int bz = 0; bz < 16; bz++)
                for (int bx = 0; bx < 16; bx++) sections[0].setBlockState(bx, y, bz, Blocks.STONE.defaultBlockState());
        // The dirt's x and z come from the chunk's own position, so chunks built at different
        // places differ.
        sections[0].setBlockState(x & 15, 5, z & 15, Blocks.DIRT.defaultBlockState());
        ProtoChunk proto = new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, sections,
                new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), level, null, null);
        return new LevelChunk(level, proto, null);
    }

    /** A level whose chunks in the square of the radius around 0, 0 are full. */
    private static ServerLevel filled(Holders map, int radius) throws Exception {
        ServerLevel level = level(new MinecraftServer(null, false), map);
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) map.put(chunk(level, x, z));
        return level;
    }

    /**
     * One dispatcher, with the commands registered once for all tests.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    static {
        DfcCommand.register(DISPATCHER);
    }

    /** The replies to the command; the count of chunks hashed (the command's result) first. */
    private static List<String> run(ServerLevel level, String command) throws CommandSyntaxException {
        List<String> replies = new ArrayList<>();
        // Permission level 2; each reply's text is collected, and the command's result is put in
        // front of the list.
        int result = DISPATCHER.execute(command, new CommandSourceStack(m -> replies.add(m.getString()), level, level.getServer(), 2));
        replies.add(0, String.valueOf(result));
        return replies;
    }

    @Test
    void sameBlocksGiveTheSameHashAndOneChangedBlockChangesIt() throws Exception {
        Holders map = new Holders();
        ServerLevel level = filled(map, 1);
        // Radius 1 around 0, 0 is a 3 by 3 square: 9 chunks.
        List<String> first = run(level, "ga2 bench hash 0 0 1");
        assertEquals(2, first.size(), first.toString());
        assertEquals("9", first.get(0));
        assertTrue(first.get(1).matches("hash minecraft:overworld 9 chunks around 0, 0: [0-9a-f]+"), first.get(1));

        // the same contents in another level, built again
        assertEquals(first, run(filled(new Holders(), 1), "ga2 bench hash 0 0 1"));

        // one block of the upper section of one chunk changed
        ((LevelChunk) level.getChunkSource().getChunkNow(1, -1)).getSections()[1].setBlockState(7, 15, 2, Blocks.GRANITE.defaultBlockState());
        assertNotEquals(first, run(level, "ga2 bench hash 0 0 1"));
    }

    @Test
    void countsNamedBlocksFoldsChunksInOrderAndRefusesARadiusAbove64() throws Exception {
        Holders map = new Holders();
        ServerLevel level = filled(map, 1);
        // ids by commas or spaces; a repeated id counts its blocks again in its own slot
        List<String> counted = run(level, "ga2 bench hash 0 0 1 minecraft:stone, minecraft:dirt minecraft:stone");
        // 9216 stone is 9 chunks of 1024 layers; the dirt is one block per chunk.
        assertTrue(counted.get(1).endsWith("; minecraft:stone 9216, minecraft:dirt 9, minecraft:stone 9216"), counted.get(1));
        String hash = run(level, "ga2 bench hash 0 0 1").get(1);
        // Naming block ids only appends counts; the hash before them is unchanged.
        assertEquals(hash, counted.get(1).substring(0, hash.length()));

        // radius 0 hashes the centre chunk alone
        List<String> one = run(level, "ga2 bench hash 1 1 0 minecraft:dirt");
        assertEquals("1", one.get(0));
        assertTrue(one.get(1).matches("hash minecraft:overworld 1 chunks around 1, 1: [0-9a-f]+; minecraft:dirt 1"), one.get(1));

        // the same chunks in other places: the total follows the order of the chunks as well as their contents
        LevelChunk a = (LevelChunk) level.getChunkSource().getChunkNow(-1, -1);
        LevelChunk b = (LevelChunk) level.getChunkSource().getChunkNow(1, 1);
        map.holders.put(ChunkPos.pack(-1, -1), new Full(b));
        map.holders.put(ChunkPos.pack(1, 1), new Full(a));
        assertNotEquals(hash, run(level, "ga2 bench hash 0 0 1").get(1));

        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> run(level, "ga2 bench hash 0 0 65"));
        // The radius argument is bounded at 64, and the dispatcher rejects 65 before the command
        // runs.
        assertTrue(refused.getMessage().startsWith("Integer must not be more than 64, found 65"), refused.getMessage());
    }
}
