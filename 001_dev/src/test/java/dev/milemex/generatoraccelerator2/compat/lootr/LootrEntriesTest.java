/*
 * Runs a scenario inside MixinTestHost with the Lootr compat mixin config and "lootr" as the
 * loaded mods. The scenario fills LootrEntries.ENTRIES, then drives the chunk map's full-status
 * change by reflection and the level's unload. After each step it checks what the collection
 * holds. Entry has just the two getters Lootr's entries are read through.
 */
package dev.milemex.generatoraccelerator2.compat.lootr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

import org.junit.jupiter.api.Test;

/**
 * Lootr's entries follow their chunk: hidden while the chunk map reports it below full, shown again when it is full,
 * dropped when the level unloads it; through the Lootr compat config as the start applies it with Lootr loaded.
 */
class LootrEntriesTest {

    /** An entry as Lootr's are read: its dimension and its block position. */
    public static final class Entry {
        /**
         * Only the position varies between entries; every entry reports the overworld.
         */
        private final BlockPos pos;

        Entry(BlockPos pos) { this.pos = pos; }

        public ResourceKey<Level> getDimension() { return Level.OVERWORLD; }

        public BlockPos getPosition() { return pos; }
    }

    /**
     * MixinTestHost.call reaches followsTheChunk by its name, so the method is static and takes no
     * arguments.
     */
    static final class Scenario {
        @SuppressWarnings({"unchecked", "rawtypes"})
        static void followsTheChunk() throws Exception {
            // The server and level are built with most constructor arguments null; the scenario
            // uses only the chunk map and unload.
            ServerLevel level = new ServerLevel(new MinecraftServer(null, false), null, Level.OVERWORLD,
                    new LevelStem(Holder.direct(new DimensionType(0, 16)), null), null, null, 0L, false);
            // Chunk (2, -1) covers blocks x 32..47 and z -16..-1. a (37 >> 4 = 2, -3 >> 4 = -1)
            // and b (47 >> 4 = 2, -16 >> 4 = -1) fall inside it. other at x 48 lies in chunk x 3.
            ChunkPos pos = new ChunkPos(2, -1);
            Entry a = new Entry(new BlockPos(37, 5, -3)), b = new Entry(new BlockPos(47, 20, -16)), other = new Entry(new BlockPos(48, 5, -3));
            LootrEntries.ENTRIES.addAll(List.of(a, b, other));
            // onFullChunkStatusChange is not public, so it is looked up and opened by reflection.
            Method status = ChunkMap.class.getDeclaredMethod("onFullChunkStatusChange", ChunkPos.class, FullChunkStatus.class);
            status.setAccessible(true);
            ChunkMap map = level.getChunkSource().chunkMap;

            // INACCESSIBLE is below full, so iterating the entries yields only other.
            status.invoke(map, pos, FullChunkStatus.INACCESSIBLE);
            assertEquals(Set.of(other), Set.copyOf(LootrEntries.ENTRIES));
            // A hidden entry is still found by contains, although iteration leaves it out.
            assertTrue(LootrEntries.ENTRIES.contains(a));
            // BLOCK_TICKING counts as full, and both hidden entries are shown again.
            status.invoke(map, pos, FullChunkStatus.BLOCK_TICKING);
            assertEquals(Set.of(a, b, other), Set.copyOf(LootrEntries.ENTRIES));

            var states = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
            BlockState air = Blocks.AIR.defaultBlockState();
            // Both containers hold air block states; the raw cast lets the second fill the
            // section's biome slot.
            LevelChunkSection section = new LevelChunkSection(new PalettedContainer<>(air, states), (PalettedContainer) new PalettedContainer<>(air, states));
            // Unloading a chunk at the same position drops that chunk's entries.
            level.unload(new LevelChunk(level, pos, UpgradeData.EMPTY, null, null, 0L, new LevelChunkSection[] {section}, null, null));
            assertEquals(Set.of(other), Set.copyOf(LootrEntries.ENTRIES));
            // Unlike hiding, unloading removes a entirely, so contains turns false.
            assertFalse(LootrEntries.ENTRIES.contains(a));
        }
    }

    @Test
    void entriesFollowTheirChunksStatusAndUnload() throws Throwable {
        // The previous mod list is saved so the finally block can restore it, or clear it if it
        // was unset, for the rest of the run.
        String previous = System.getProperty("ga2.mods");
        System.setProperty("ga2.mods", "lootr");
        try {
            MixinTestHost.call(Scenario.class, "followsTheChunk", null, "generatoraccelerator2.compat.lootr.neoforge.mixins.json");
        } finally {
            if (previous == null) System.clearProperty("ga2.mods");
            else System.setProperty("ga2.mods", previous);
        }
    }
}
