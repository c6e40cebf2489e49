/*
 * Compares ParallelLight's split light batch with the block light engine's own runLightUpdates on
 * a small seeded world. Each scenario is a Runnable class run inside MixinTestHost, so the listed
 * accessor mixins or the shipped config are applied before those classes load; the JUnit methods
 * only pick the body and the mixin set. World builds 3 by 3 chunks of three sections, engine()
 * gives a fresh engine over them, and levels() flattens every section's light so that two engines
 * can be compared array to array. The static switches on ParallelLight (ENABLED, anyEngine and the
 * overrides) are shared state that each body sets before a batch.
 */
package dev.milemex.generatoraccelerator2.parallellight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.parallellight.mixin.DataLayerStorageMapAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.SkyLightSectionStorageAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.junit.jupiter.api.Test;

/**
 * LightEngineParallelMixin's ParallelLight.runLightUpdates on the game's block light engine, against the engine's
 * own runLightUpdates on the same world. The mixins are applied by Mixin in {@link MixinTestHost}.
 */
public class ParallelLightTest {

    /** The accessor mixins of the light engine, for tests of the light jobs. */
    public static final String[] LIGHT = {LightEngineAccessor.class.getName(), LayerLightSectionStorageAccessor.class.getName(),
            DataLayerStorageMapAccessor.class.getName(), SkyLightSectionStorageAccessor.class.getName()};

    /** The mod's parallel light mixin config, applied as it ships. */
    public static final String CONFIG = "generatoraccelerator2.parallellight.mixins.json";

    /**
     * Applies only the accessor mixins, not CONFIG.
     */
    private static void inHost(Class<? extends Runnable> body) throws Exception {
        MixinTestHost.run(body, null, LIGHT);
    }

    @Test
    void aSplitFloodFillEndsWithTheLevelsOfOneThread() throws Exception {
        // Through the config's plugin, which inspects the light engines, and the gate GeneratorAccelerator.init sets.
        MixinTestHost.runInOwnGameDir(SplitMatchesOneThread.class, null, CONFIG);
    }

    @Test
    void withNoHelperOrSwitchedOffTheBatchRunsOnTheLightThread() throws Exception {
        inHost(SerialFallbacks.class);
    }

    @Test
    void parallelLightTomlTurnsItOff() throws Exception {
        // A game directory of its own, so the parallel-light.toml that ConfigOff writes lands
        // there.
        MixinTestHost.runInOwnGameDir(ConfigOff.class, null, LIGHT);
    }

    /** 3 by 3 chunks of 3 sections: scattered stone, and lamps. */
    public static final class World implements LightChunkGetter {
        /**
         * Emits level 15 in every state and is placed through its default state like the other
         * blocks.
         */
        static final Block LAMP = new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15));
        /**
         * 48 blocks up from y 0: three sections of 16, matching the sy loops from 0 to 2.
         */
        static final LevelHeightAccessor HEIGHT = new LevelHeightAccessor() {
            @Override public int getMinY() { return 0; }
            @Override public int getHeight() { return 48; }
        };
        /**
         * Keyed by ChunkPos.pack(x, z); set and getChunkForLighting both look up here, so a
         * position outside the nine chunks finds null.
         */
        final Map<Long, ProtoChunk> chunks = new HashMap<>();
        /**
         * Every lamp placed at construction, in order; the bodies queue checks on them and remove
         * some.
         */
        public final List<BlockPos> lamps = new ArrayList<>();

        public World(long seed) {
            IdMapper<Holder<Biome>> biomes = new IdMapper<>();
            Holder<Biome> plains = Holder.direct(new Biome(null));
            biomes.add(plains);
            IdMapper<BlockState> states = new IdMapper<>();
            // Ids follow insertion order: air 0, stone 1, lamp 2.
            for (Block b : List.of(Blocks.AIR, Blocks.STONE, LAMP)) states.add(b.defaultBlockState());
            // The same seed gives the same layout, so engines over one World, or over two Worlds
            // with one seed, see the same blocks.
            Random r = new Random(seed);
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    ProtoChunk chunk = new ProtoChunk(new ChunkPos(cx, cz), UpgradeData.EMPTY, HEIGHT, new PalettedContainerFactory(
                            Strategy.createForBlockStates(states), Blocks.AIR.defaultBlockState(), null,
                            Strategy.createForBiomes(biomes), plains, null), null);
                    chunks.put(ChunkPos.pack(cx, cz), chunk);
                    // x runs fastest, then z, then y: i = 256 is x 0, z 0, y 1, and 16 * 16 * 48
                    // covers the whole chunk.
                    for (int i = 0; i < 16 * 16 * 48; i++) {
                        int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
                        // One draw per block: below 0.004 a lamp (also recorded in lamps), below
                        // 0.3 stone, otherwise it stays air.
                        float f = r.nextFloat();
                        if (f < 0.004F) lamps.add(new BlockPos(cx * 16 + x, y, cz * 16 + z));
                        if (f < 0.3F) set(new BlockPos(cx * 16 + x, y, cz * 16 + z), f < 0.004F ? LAMP : Blocks.STONE);
                    }
                }
            }
        }

        public void set(BlockPos pos, Block block) {
            // Chunk from x and z shifted right by 4, section from y >> 4, local coordinates masked
            // to 0..15; x = -1 gives chunk -1 and local 15.
            chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4)).getSection(pos.getY() >> 4)
                    .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, block.defaultBlockState());
        }

        @Override
        public LightChunk getChunkForLighting(int chunkX, int chunkZ) {
            return chunks.get(ChunkPos.pack(chunkX, chunkZ));
        }

        @Override
        public BlockGetter getLevel() {
            // Only chunk 0, 0 serves as the level's BlockGetter.
            return chunks.get(0L);
        }

        /** A block light engine holding an empty layer for every section of the world, light on in every column. */
        public BlockLightEngine engine() {
            // Enables light and queues an empty layer for each of the 27 sections, then one batch
            // applies them, so every section has storage before any block is checked.
            BlockLightEngine engine = new BlockLightEngine(this);
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    engine.setLightEnabled(new ChunkPos(cx, cz), true);
                    for (int sy = 0; sy < 3; sy++) engine.queueSectionData(SectionPos.asLong(cx, sy, cz), new DataLayer());
                }
            }
            engine.runLightUpdates();
            return engine;
        }
    }

    /** The engine's own batch: runLightUpdates with ParallelLight switched off for it. */
    public static void ownBatch(LightEngine<?, ?> engine) {
        // ENABLED is static, so switching it off sends this one batch down the engine's own path;
        // it is set to true again afterwards.
        ParallelLight.ENABLED = false;
        engine.runLightUpdates();
        ParallelLight.ENABLED = true;
    }

    /** Every section's light, in one array. */
    public static byte[] levels(LightEngine<?, ?> engine) {
        // Reaches the updating section map through the accessor mixins, so this works only where
        // those mixins are applied.
        var map = ((DataLayerStorageMapAccessor) ((LayerLightSectionStorageAccessor) ((LightEngineAccessor) engine).ga2pl$storage())
                .ga2pl$updatingSectionData()).ga2pl$map();
        // 27 sections of 4096 entries each, ordered by cx, then cz, then sy.
        byte[] out = new byte[27 * 4096];
        int i = 0;
        for (int cx = -1; cx <= 1; cx++)
            for (int cz = -1; cz <= 1; cz++)
                for (int sy = 0; sy < 3; sy++) {
                    DataLayer layer = map.get(SectionPos.asLong(cx, sy, cz));
                    // b splits into x in the low 4 bits, z in the next 4 and y in the top 4, so
                    // each run of 16 bytes is one x row.
                    for (int b = 0; b < 4096; b++) out[i++] = (byte) layer.get(b & 15, b >> 8, (b >> 4) & 15);
                }
        return out;
    }

    /** Lamps placed, then some taken away and walls put up: the split batch and the engine's own agree after each. */
    public static final class SplitMatchesOneThread implements Runnable {
        @Override
        public void run() {
            // Init runs first, before any world or engine is built.
            GeneratorAccelerator.init();
            World world = new World(7);
            // Two engines over the same World read the same blocks, so any difference in their
            // light comes from the batch path.
            BlockLightEngine plain = world.engine();
            BlockLightEngine split = world.engine();
            // anyEngine admits this engine, which belongs to no server; 3 helpers and a minimum of
            // 0 entries make even this batch split.
            ParallelLight.anyEngine = true;
            ParallelLight.helpersOverride = 3;
            ParallelLight.minEntriesOverride = 0;
            // Both engines get the same checks in the same order.
            for (BlockPos lamp : world.lamps) {
                plain.checkBlock(lamp);
                split.checkBlock(lamp);
            }
            // plain runs with the switch off, so it is the single-thread reference.
            ownBatch(plain);
            long parallel = ParallelLightStats.PARALLEL_BATCHES.sum();
            assertTrue(split.runLightUpdates() > 0);
            // Exactly one more parallel batch shows that split took the split path and did not
            // fall back to the serial one.
            assertEquals(parallel + 1, ParallelLightStats.PARALLEL_BATCHES.sum());
            byte[] lit = levels(plain);
            // A lamp emits 15, so the maximum must reach 15 for the lit comparison to mean
            // anything.
            assertTrue(max(lit) == 15);
            assertArrayEquals(lit, levels(split));

            Random r = new Random(3);
            List<BlockPos> changed = new ArrayList<>();
            // Removes about half the lamps, chosen by a fixed seed.
            for (BlockPos lamp : world.lamps) {
                if (r.nextBoolean()) {
                    world.set(lamp, Blocks.AIR);
                    changed.add(lamp);
                }
            }
            for (int i = 0; i < 400; i++) {
                // x and z from -16 to 31 and y from 0 to 47 stay inside the nine chunks; every
                // 20th position gets a new lamp, the rest stone.
                BlockPos pos = new BlockPos(r.nextInt(48) - 16, r.nextInt(48), r.nextInt(48) - 16);
                world.set(pos, i % 20 == 0 ? World.LAMP : Blocks.STONE);
                changed.add(pos);
            }
            for (BlockPos pos : changed) {
                plain.checkBlock(pos);
                split.checkBlock(pos);
            }
            ownBatch(plain);
            assertTrue(split.runLightUpdates() > 0);
            // The second batch must change the light, so the comparison below is made on new
            // levels and not on the first result.
            assertTrue(!java.util.Arrays.equals(lit, levels(plain)));
            assertArrayEquals(levels(plain), levels(split));
        }

        private static int max(byte[] levels) {
            int m = 0;
            for (byte b : levels) m = Math.max(m, b);
            return m;
        }
    }

    /** No helper thread, a batch too small to split, the switch off, an engine not of the server: all end as the engine's own batch. */
    public static final class SerialFallbacks implements Runnable {
        @Override
        public void run() {
            // The reference levels, from a plain batch run before this body touches any switch.
            World world = new World(11);
            BlockLightEngine plain = world.engine();
            for (BlockPos lamp : world.lamps) plain.checkBlock(lamp);
            plain.runLightUpdates();
            byte[] expected = levels(plain);

            ParallelLight.anyEngine = true;
            // With no helpers the batch must still finish: one more serial batch and the same
            // light as the reference.
            ParallelLight.helpersOverride = 0;
            ParallelLight.minEntriesOverride = 0;
            BlockLightEngine noHelper = world.engine();
            for (BlockPos lamp : world.lamps) noHelper.checkBlock(lamp);
            long serial = ParallelLightStats.SERIAL_BATCHES.sum();
            assertTrue(ParallelLight.runLightUpdates(noHelper) > 0);
            assertEquals(serial + 1, ParallelLightStats.SERIAL_BATCHES.sum());
            assertArrayEquals(expected, levels(noHelper));

            ParallelLight.helpersOverride = 3;
            // Helpers are present but the minimum is one no batch can reach, so the batch stays
            // whole and the parallel count must not move.
            ParallelLight.minEntriesOverride = Integer.MAX_VALUE;
            BlockLightEngine small = world.engine();
            for (BlockPos lamp : world.lamps) small.checkBlock(lamp);
            long parallel = ParallelLightStats.PARALLEL_BATCHES.sum();
            assertTrue(ParallelLight.runLightUpdates(small) > 0);
            assertEquals(parallel, ParallelLightStats.PARALLEL_BATCHES.sum());
            assertArrayEquals(expected, levels(small));

            // the engine runs the batch itself
            BlockLightEngine off = world.engine();
            ParallelLight.ENABLED = false;
            // With the switch off the call declines the batch and returns -1, leaving it to the
            // engine.
            assertEquals(-1, ParallelLight.runLightUpdates(off));
            ParallelLight.ENABLED = true;
            ParallelLight.anyEngine = false;
            // With the switch on again but anyEngine false, this engine, which belongs to no
            // server, is declined as well.
            assertEquals(-1, ParallelLight.runLightUpdates(off));
        }
    }

    /** parallel-light.toml with the job off: the engine runs its own batch. */
    public static final class ConfigOff implements Runnable {
        @Override
        public void run() {
            World world = new World(13);
            BlockLightEngine engine = world.engine();
            ParallelLight.anyEngine = true;
            try {
                // Writes enabled = false under the section [parallelLight] into the file named for
                // parallel-light in this body's config directory.
                java.nio.file.Path file = dev.milemex.generatoraccelerator2.platform.Platform.configDir()
                        .resolve(dev.milemex.generatoraccelerator2.ConfigFiles.name("parallel-light"));
                java.nio.file.Files.createDirectories(file.getParent());
                java.nio.file.Files.writeString(file, "[parallelLight]\nenabled = false\n");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Before the spec is registered, the call still handles the batch and returns 0 or
            // more.
            assertTrue(ParallelLight.runLightUpdates(engine) >= 0);
            // Once the spec is registered under that file name, the same call declines with -1.
            dev.milemex.generatoraccelerator2.config.ConfigManager.register(ParallelLightConfig.SPEC,
                    dev.milemex.generatoraccelerator2.ConfigFiles.name("parallel-light"));
            assertEquals(-1, ParallelLight.runLightUpdates(engine));
        }
    }
}
