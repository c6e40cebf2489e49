package dev.milemex.generatoraccelerator2.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PostProcessFluidMixin asks StillWater.tickDoesNothing before each fluid tick of post-processing; the tick of a
 * water source with source water below and on all four sides changes nothing, so it may be skipped.
 */
class StillWaterTest {

    @BeforeAll
    static void tagsAndHook() {
        // blocks first, as the game's bootstrap does (Blocks.WATER holds the water fluid's state)
        Blocks.WATER.defaultBlockState();
        // what the game's tag load binds, and what the mixin plugin records for an untouched target
        Fluids.WATER.builtInRegistryHolder().bindTags(Set.of(FluidTags.WATER));
        Fluids.FLOWING_WATER.builtInRegistryHolder().bindTags(Set.of(FluidTags.WATER));
        HookTargets.record("fluids.postProcess", List.of());
    }

    /** Blocks by position; everything else is air. */
    private static BlockGetter world(Map<BlockPos, BlockState> blocks) {
        return new BlockGetter() {
            @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
            @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
            @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
            @Override public int getHeight() { return 384; }
            @Override public int getMinY() { return -64; }
        };
    }

    /** A 5x5x3 pool of water sources with its top at y = 62, around x = 15 (the east edge of chunk 0). */
    private static Map<BlockPos, BlockState> pool() {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int x = 13; x <= 17; x++)
            for (int z = 6; z <= 10; z++)
                for (int y = 60; y <= 62; y++)
                    blocks.put(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState());
        return blocks;
    }

    /** A level of y 0 to 127 whose blocks outside the chunk under test come from the map. */
    static final class MapLevel extends Level {
        final Map<BlockPos, BlockState> blocks;
        MapLevel(Map<BlockPos, BlockState> blocks) {
            super(Level.OVERWORLD, null, new DimensionType(0, 128), false);
            this.blocks = blocks;
        }
        @Override public ChunkAccess getChunk(int x, int z) { return null; }
        @Override public boolean hasChunk(int x, int z) { return false; }
        @Override public Holder<Biome> getBiome(BlockPos pos) { return null; }
        @Override public int getSeaLevel() { return 63; }
        @Override public int getHeight(Heightmap.Types type, int x, int z) { return 0; }
        @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
        @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
        @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
        @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
        @Override public long nextSubTickCount() { return 0; }
        @Override public void scheduleTick(BlockPos pos, Block block, int delay) {}
        @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
    }

    /** Chunk 0, 0 of the level, holding the blocks of the map that lie in it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LevelChunk chunk(MapLevel level) {
        Strategy<BlockState> states = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        LevelChunkSection[] sections = new LevelChunkSection[8];
        for (int i = 0; i < sections.length; i++) {
            // biomes play no part in fluid ticks
            sections[i] = new LevelChunkSection(new PalettedContainer<>(Blocks.AIR.defaultBlockState(), states),
                    (PalettedContainer) new PalettedContainer<>(Blocks.AIR.defaultBlockState(), states));
        }
        LevelChunk chunk = new LevelChunk(level, new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, sections,
                new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), level, null, null), null);
        level.blocks.forEach((pos, state) -> {
            if (pos.getX() >> 4 == 0 && pos.getZ() >> 4 == 0) chunk.setBlockState(pos, state, 3);
        });
        return chunk;
    }

    @Test
    void postProcessingSkipsTheTickOfEnclosedStillWaterOnly() {
        MapLevel level = new MapLevel(pool());
        LevelChunk chunk = chunk(level);
        BlockPos pos = new BlockPos(15, 61, 8);
        long ticks = ChunkLoadStats.FLUID_TICKS.sum();
        long skipped = ChunkLoadStats.FLUID_TICKS_SKIPPED.sum();

        // the east neighbour (x = 16) lies in chunk 1: it is read from the level, the rest from the chunk
        assertTrue(StillWater.tickDoesNothing(chunk, level, pos, chunk.getFluidState(pos)));
        assertEquals(skipped + 1, ChunkLoadStats.FLUID_TICKS_SKIPPED.sum());
        // the top layer has air above but is still enclosed; the bottom layer has air below: its tick spreads
        assertTrue(StillWater.tickDoesNothing(chunk, level, new BlockPos(15, 62, 8), chunk.getFluidState(pos)));
        assertFalse(StillWater.tickDoesNothing(chunk, level, new BlockPos(15, 60, 8), chunk.getFluidState(pos)));
        level.blocks.remove(new BlockPos(16, 61, 8));
        assertFalse(StillWater.tickDoesNothing(chunk, level, pos, chunk.getFluidState(pos)));
        assertEquals(ticks + 4, ChunkLoadStats.FLUID_TICKS.sum());
        assertEquals(skipped + 2, ChunkLoadStats.FLUID_TICKS_SKIPPED.sum());
    }

    @Test
    void onlyWaterSourcesWithSourcesBelowAndOnEachSideAreStill() {
        Map<BlockPos, BlockState> blocks = pool();
        BlockGetter level = world(blocks);
        BlockPos pos = new BlockPos(15, 61, 8);

        assertTrue(StillWater.stillWater(level, new ChunkPos(0, 0), level, pos, Fluids.WATER.defaultFluidState()));
        assertTrue(StillWater.postProcessSkipOn());

        // a side open to air: the plain tick would spread, so it runs
        blocks.remove(new BlockPos(16, 61, 8));
        assertFalse(StillWater.stillWater(level, new ChunkPos(0, 0), level, pos, Fluids.WATER.defaultFluidState()));
        blocks.put(new BlockPos(16, 61, 8), Blocks.WATER.defaultBlockState());
        // the bottom layer has stone below it... here air: it runs too
        assertFalse(StillWater.stillWater(level, new ChunkPos(0, 0), level, new BlockPos(15, 60, 8), Fluids.WATER.defaultFluidState()));
        // a source of another fluid never counts
        assertFalse(StillWater.stillWater(level, new ChunkPos(0, 0), level, pos, Fluids.LAVA.defaultFluidState()));

        // the client hides the faces of still water that also has water above it
        assertTrue(StillWater.hidden(level, pos, Fluids.WATER.defaultFluidState()));
        assertFalse(StillWater.hidden(level, new BlockPos(15, 62, 8), Fluids.WATER.defaultFluidState()));
    }
}
