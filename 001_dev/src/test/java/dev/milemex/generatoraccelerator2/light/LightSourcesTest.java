/*
 * Checks that LightSources.find reports the same block light sources, in the same order, as the
 * chunk's own findBlockLightSources. One proto chunk is filled with a fixed pattern of stone, dirt
 * and two kinds of light block, and each search's output is recorded as text so that the two lists
 * can be compared directly. A second test builds a chunk class that overrides findBlocks and
 * checks that LightSources.handles turns it down.
 */
package dev.milemex.generatoraccelerator2.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;

import org.junit.jupiter.api.Test;

/** ChunkAccessLightMixin's source scan, LightSources.find, against the chunk's own findBlockLightSources. */
class LightSourcesTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /**
     * Emits 15 in every state, so where it stands never changes its light.
     */
    private static final Block LAMP = new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15));

    /** A block whose light depends on where it stands: only at even x. */
    private static final Block CRYSTAL = new Block(BlockBehaviour.Properties.of().lightLevel(s -> 7)) {
        @Override
        public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
            // The & 1 test also holds for negative x. This chunk's blocks run from x = -48 to -33,
            // and -48 is even, so world parity matches local parity: a local x of 10 lights, and
            // 13 gives 0.
            return (pos.getX() & 1) == 0 ? 7 : 0;
        }
    };

    /**
     * A min Y of -16 and a height of 64 give the four sections -1 to 2. The fill below only
     * reaches y = 23.
     */
    private static final LevelHeightAccessor HEIGHT = new LevelHeightAccessor() {
        @Override public int getMinY() { return -16; }
        @Override public int getHeight() { return 64; }
    };

    private static ProtoChunk chunk() {
        IdMapper<Holder<Biome>> biomes = new IdMapper<>();
        Holder<Biome> plains = Holder.direct(new Biome(null));
        biomes.add(plains);
        IdMapper<BlockState> states = new IdMapper<>();
        // Registers in the palette's id map every state the fill writes, plus air for the empty
        // default.
        for (Block b : List.of(Blocks.AIR, Blocks.STONE, Blocks.DIRT, LAMP, CRYSTAL)) states.add(b.defaultBlockState());
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(-3, 5), UpgradeData.EMPTY, HEIGHT, new PalettedContainerFactory(
                Strategy.createForBlockStates(states), Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null), null);
        // Each step of 5 sets one block in a 16×16×40 column.
        for (int i = 0; i < 16 * 16 * 40; i += 5) {
            // Unpacks i as x from bits 0–3, z from bits 4–7 and layer from the rest. For example,
            // i = 485 gives x = 5, z = 14 and y = -15.
            int x = i & 15, z = (i >> 4) & 15, y = -16 + (i >> 8);
            // Multiples of 485 become lamps (i = 0 is one). Other multiples of 445 become
            // crystals, for example i = 445 at odd x = 13 (dark) and i = 890 at even x = 10 (lit).
            Block b = i % 97 == 0 ? LAMP : i % 89 == 0 ? CRYSTAL : i % 3 == 0 ? Blocks.DIRT : Blocks.STONE;
            // y & 15 is the height inside the section: -15 & 15 = 1.
            chunk.getSection(chunk.getSectionIndex(y)).getStates().set(x, y & 15, z, b.defaultBlockState());
        }
        return chunk;
    }

    private static List<String> sources(ChunkAccess chunk, boolean fast) {
        List<String> out = new ArrayList<>();
        // Records position and state as text, so that both searches can be compared as plain
        // string lists.
        BiConsumer<BlockPos, BlockState> consumer = (pos, state) -> out.add(pos.immutable() + " " + state);
        if (fast) LightSources.find(chunk, consumer);
        else chunk.findBlockLightSources(consumer);
        return out;
    }

    @Test
    void findsTheSourcesTheChunksOwnSearchFinds() {
        ProtoChunk chunk = chunk();
        assertTrue(LightSources.handles(chunk));
        List<String> plain = sources(chunk, false);
        // Requires enough sources that the comparison cannot pass on an empty or near-empty
        // result. The list is shown on failure.
        assertTrue(plain.size() > 5, plain.toString());
        // Ensures a crystal at even x was found, so the position-dependent emission path is
        // exercised.
        assertTrue(plain.stream().anyMatch(s -> s.contains("" + CRYSTAL.defaultBlockState())));
        // List equality demands the same sources in the same order.
        assertEquals(plain, sources(chunk, true));
    }

    @Test
    void aChunkWithItsOwnBlockSearchKeepsIt() {
        ProtoChunk custom = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, HEIGHT, new PalettedContainerFactory(
                Strategy.createForBlockStates(new IdMapper<>()), Blocks.AIR.defaultBlockState(), null,
                Strategy.createForBiomes(new IdMapper<>()), null, null), null) {
            // An empty override of findBlocks, so this chunk's block search differs from the
            // default one.
            @Override
            public void findBlocks(Predicate<BlockState> predicate, BiPredicate<BlockState, BlockPos> positional,
                    BiConsumer<BlockPos, BlockState> output) {
            }
        };
        assertFalse(LightSources.handles(custom));
    }
}
