package dev.milemex.generatoraccelerator2.light;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.ConfigFiles;
import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.config.ConfigManager;
import dev.milemex.generatoraccelerator2.parallellight.mixin.DataLayerStorageMapAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.Test;

/**
 * The faster light engine: the light mixins' handlers (LevelLightEngineMixin switching it on, LightEngineMixin's
 * chunk cache, state reads and increase loop, the block and sky engines' propagation, the storage and layer map
 * mixins) must end with the block and sky light the game's own engines give; and the switches and chunk kinds
 * that keep the game's path.
 */
class FastLightTest {

    /**
     * Accessor mixins only: the storage can be read while the game's engines do the lighting.
     */
    private static final String[] READ = {LightEngineAccessor.class.getName(),
            LayerLightSectionStorageAccessor.class.getName(), DataLayerStorageMapAccessor.class.getName()};
    /**
     * READ plus every light mixin, giving the fast engine.
     */
    private static final String[] FAST = {READ[0], READ[1], READ[2],
            "dev.milemex.generatoraccelerator2.mixin.light.LevelLightEngineMixin",
            "dev.milemex.generatoraccelerator2.mixin.light.LightEngineMixin",
            "dev.milemex.generatoraccelerator2.mixin.light.BlockLightEngineMixin",
            "dev.milemex.generatoraccelerator2.mixin.light.SkyLightEngineMixin",
            "dev.milemex.generatoraccelerator2.mixin.light.LayerLightSectionStorageMixin",
            "dev.milemex.generatoraccelerator2.mixin.light.DataLayerStorageMapMixin"};

    /**
     * Two light sources, one at 15 and one at 9, so both full and partial starting levels are lit.
     */
    static final Block LAMP = new Block(BlockBehaviour.Properties.of().lightLevel(s -> 15));
    static final Block DIM = new Block(BlockBehaviour.Properties.of().lightLevel(s -> 9));

    /** A level of 3 sections, for the level chunk; debug or not. */
    static final class TestLevel extends Level {
        /**
         * DimensionType(0, 48): minimum y 0 and 48 blocks high, so 3 sections.
         */
        TestLevel(boolean debug) {
            super(Level.OVERWORLD, null, new DimensionType(0, 48), debug);
        }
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

    static final LevelHeightAccessor HEIGHT = new LevelHeightAccessor() {
        @Override public int getMinY() { return 0; }
        @Override public int getHeight() { return 48; }
    };

    /**
     * With own set, the chunk is an anonymous subclass, which kindOf files under KIND_OTHER.
     */
    static ProtoChunk proto(int cx, int cz, boolean own) {
        IdMapper<Holder<Biome>> biomes = new IdMapper<>();
        Holder<Biome> plains = Holder.direct(new Biome(null));
        biomes.add(plains);
        IdMapper<BlockState> states = new IdMapper<>();
        // The palettes' id map holds only these four states.
        for (Block b : List.of(Blocks.AIR, Blocks.STONE, LAMP, DIM)) states.add(b.defaultBlockState());
        PalettedContainerFactory factory = new PalettedContainerFactory(Strategy.createForBlockStates(states),
                Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null);
        // A chunk of a class of its own: the fast engine reads its blocks through the chunk, as the game does.
        return own ? new ProtoChunk(new ChunkPos(cx, cz), UpgradeData.EMPTY, HEIGHT, factory, null) { }
                : new ProtoChunk(new ChunkPos(cx, cz), UpgradeData.EMPTY, HEIGHT, factory, null);
    }

    /**
     * 3 by 3 chunks of 3 sections, scattered stone and lamps: proto chunks, one level chunk seen through its
     * proto-chunk wrapper, one proto chunk of a class of its own, and one chunk not available. The middle
     * section of chunk 0, 0 stores no sky light.
     */
    static final class World implements LightChunkGetter {
        /**
         * Chunk 1, -1 is never built, so getChunkForLighting answers null for it.
         */
        static final long MISSING = ChunkPos.pack(1, -1);
        final Map<Long, ChunkAccess> chunks = new HashMap<>();
        final List<BlockPos> lamps = new ArrayList<>();
        /**
         * Counts every chunk fetch, so the two engines' fetch counts can be compared.
         */
        int fetched;

        World(long seed) {
            Random r = new Random(seed);
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    if (ChunkPos.pack(cx, cz) == MISSING) continue;
                    // Only chunk -1, 1 is of its own class.
                    ProtoChunk chunk = proto(cx, cz, cx == -1 && cz == 1);
                    for (int i = 0; i < 16 * 16 * 48; i++) {
                        // i runs over 16 * 16 * 48 = 12288 blocks: x from bits 0-3, z from bits
                        // 4-7, y from bit 8 up (0..47).
                        int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
                        float f = r.nextFloat();
                        // Stone is sparse in the top section, so the sky reaches into the world.
                        Block b = f < 0.003F ? LAMP : f < 0.005F ? DIM : f < (y < 32 ? 0.3F : 0.04F) ? Blocks.STONE : null;
                        if (b == null) continue;
                        // Both lamp kinds are recorded, so every light source gets checked.
                        if (b != Blocks.STONE) lamps.add(new BlockPos(cx * 16 + x, y, cz * 16 + z));
                        chunk.getSection(y >> 4).setBlockState(x, y & 15, z, b.defaultBlockState());
                    }
                    // Chunk 1, 1 is a level chunk reached through its proto-chunk wrapper.
                    chunks.put(ChunkPos.pack(cx, cz), cx == 1 && cz == 1
                            ? new ImposterProtoChunk(new LevelChunk(new TestLevel(false), chunk, null), true) : chunk);
                }
            }
        }

        /** Whether the block there lets light through; true where no chunk is. */
        boolean open(int x, int y, int z) {
            ChunkAccess chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
            // Positions with no chunk count as open.
            return chunk == null || chunk.getBlockState(new BlockPos(x, y, z)).getLightDampening() == 0;
        }

        void set(BlockPos pos, Block block) {
            ChunkAccess chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
            // A position in the missing chunk is left unchanged.
            if (chunk != null) chunk.getSection(pos.getY() >> 4).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15,
                    block.defaultBlockState());
        }

        @Override
        public LightChunk getChunkForLighting(int chunkX, int chunkZ) {
            fetched++;
            return chunks.get(ChunkPos.pack(chunkX, chunkZ));
        }

        @Override
        public BlockGetter getLevel() {
            // Chunk 0, 0 serves as the level's block getter.
            return chunks.get(0L);
        }
    }

    /** Runs in a host of its own: the game's light engines, or those with the light mixins merged. */
    static final class Scenario {
        /**
         * The block and sky light after lamps are placed, and after some are taken away and walls and lamps put
         * up; whether the fast engine was on; how many chunks the engines fetched.
         */
        static Object[] light() throws ReflectiveOperationException {
            // The mixin plugin's part: no other mod changes the light engine.
            HookTargets.record(HookTargets.LIGHT_ENGINE, List.of());
            // Seed 7 gives every host the same world, so its light can be compared byte for byte.
            World world = new World(7);
            LevelLightEngine engine = new LevelLightEngine(world, true, true);
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    engine.setLightEnabled(new ChunkPos(cx, cz), true);
                    for (int sy = 0; sy < 3; sy++) {
                        engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(cx, sy, cz), new DataLayer());
                        // Section 0, 1, 0 gets no sky data, so levels writes -1 for its sky light.
                        if (cx != 0 || sy != 1 || cz != 0) engine.queueSectionData(LightLayer.SKY, SectionPos.of(cx, sy, cz), new DataLayer());
                    }
                }
            }
            // Applies the queued section data before any block is checked.
            engine.runLightUpdates();
            for (BlockPos lamp : world.lamps) engine.checkBlock(lamp);
            // The sky reaches down each open column.
            for (int x = -16; x < 32; x++)
                for (int z = -16; z < 32; z++)
                    for (int y = 47; y >= 0 && world.open(x, y, z); y--) engine.checkBlock(new BlockPos(x, y, z));
            engine.runLightUpdates();
            // Light after placing, before the world is changed.
            byte[] lit = levels(engine);

            Random r = new Random(3);
            List<BlockPos> changed = new ArrayList<>();
            for (BlockPos lamp : world.lamps) {
                // About half the lamps are taken away; the fixed seed 3 keeps the choice the same
                // in every host.
                if (r.nextBoolean()) {
                    world.set(lamp, Blocks.AIR);
                    changed.add(lamp);
                }
            }
            for (int i = 0; i < 600; i++) {
                // Spans blocks -16..31 in x and z and 0..47 in y, the whole 3x3 area. A position
                // in the missing chunk is not set but is still checked.
                BlockPos pos = new BlockPos(r.nextInt(48) - 16, r.nextInt(48), r.nextInt(48) - 16);
                // Every 25th of the 600 blocks is a lamp (24 lamps); the other 576 are stone.
                world.set(pos, i % 25 == 0 ? LAMP : Blocks.STONE);
                changed.add(pos);
            }
            // A block put up or taken away changes what the sky reaches below it too.
            for (BlockPos pos : changed)
                for (int y = pos.getY(); y >= 0; y--) engine.checkBlock(new BlockPos(pos.getX(), y, pos.getZ()));
            engine.runLightUpdates();
            // Layout: light after placing, light after the changes, whether the fast engine was
            // on, chunks fetched.
            return new Object[] {lit, levels(engine), FastLight.on, world.fetched};
        }

        /** Every section's block light, then its sky light (-1 where none is stored), in one array. */
        static byte[] levels(LevelLightEngine engine) throws ReflectiveOperationException {
            // 2 engines × 27 sections × 4096 blocks = 221184 bytes.
            byte[] out = new byte[2 * 27 * 4096];
            int i = 0;
            for (String name : new String[] {"blockEngine", "skyEngine"}) {
                var field = LevelLightEngine.class.getDeclaredField(name);
                field.setAccessible(true);
                LightEngine<?, ?> kind = (LightEngine<?, ?>) field.get(engine);
                var map = ((DataLayerStorageMapAccessor) ((LayerLightSectionStorageAccessor) ((LightEngineAccessor) kind).ga2pl$storage())
                        .ga2pl$updatingSectionData()).ga2pl$map();
                for (int cx = -1; cx <= 1; cx++)
                    for (int cz = -1; cz <= 1; cz++)
                        for (int sy = 0; sy < 3; sy++) {
                            DataLayer layer = map.get(SectionPos.asLong(cx, sy, cz));
                            // Index b reads x = b & 15, z = (b >> 4) & 15, y = b >> 8. A section
                            // without a layer fills its 4096 bytes with -1.
                            for (int b = 0; b < 4096; b++) out[i++] = (byte) (layer == null ? -1 : layer.get(b & 15, b >> 8, (b >> 4) & 15));
                        }
            }
            return out;
        }

        /** The engine's switch: before its hook is inspected, after, with the system-property switch off, and with light.toml's off. */
        static boolean[] switches() throws Exception {
            // Order: before the hook is recorded, after it, with ENABLED off, and with light.toml
            // off.
            boolean[] out = new boolean[4];
            FastLight.refresh();
            out[0] = FastLight.on;
            HookTargets.record(HookTargets.LIGHT_ENGINE, List.of());
            FastLight.refresh();
            out[1] = FastLight.on;
            // ENABLED is set back at once, so only light.toml turns the engine off in the last
            // step.
            FastLight.ENABLED = false;
            FastLight.refresh();
            out[2] = FastLight.on;
            FastLight.ENABLED = true;
            Path file = Platform.configDir().resolve(ConfigFiles.name("light"));
            Files.createDirectories(file.getParent());
            // Registering reads this file, so the next refresh sees fastEngine off.
            Files.writeString(file, "[light]\nfastEngine = false\n");
            ConfigManager.register(LightConfig.SPEC, ConfigFiles.name("light"));
            FastLight.refresh();
            out[3] = FastLight.on;
            return out;
        }

        /** {@link #light()} with light.toml's fastEngine off. */
        static Object[] lightSwitchedOff() throws Exception {
            Path file = Platform.configDir().resolve(ConfigFiles.name("light"));
            Files.createDirectories(file.getParent());
            Files.writeString(file, "[light]\nfastEngine = false\n");
            ConfigManager.register(LightConfig.SPEC, ConfigFiles.name("light"));
            return light();
        }
    }

    /**
     * Each call gets a fresh game dir, so a light.toml written here reaches no other test. The
     * previous property is restored, or cleared if there was none.
     */
    private static Object inOwnGameDir(String method, String... mixins) throws Throwable {
        String previous = System.getProperty("ga2.gameDir");
        System.setProperty("ga2.gameDir", Files.createTempDirectory("ga2-light").toString());
        try {
            return MixinTestHost.call(Scenario.class, method, MixinTestHost.PLUGIN, mixins);
        } finally {
            if (previous == null) System.clearProperty("ga2.gameDir");
            else System.setProperty("ga2.gameDir", previous);
        }
    }

    @Test
    void theFastEnginesGiveTheGamesBlockAndSkyLight() throws Throwable {
        // The same scenario in two hosts; only the mixin lists differ.
        Object[] game = (Object[]) MixinTestHost.call(Scenario.class, "light", MixinTestHost.PLUGIN, READ);
        Object[] fast = (Object[]) MixinTestHost.call(Scenario.class, "light", MixinTestHost.PLUGIN, FAST);
        assertEquals(true, fast[2]);
        byte[] lit = (byte[]) game[0];
        // Both kinds of light reach 15 and spread from there.
        for (int part = 0; part < 2; part++) {
            java.util.Set<Byte> seen = new java.util.HashSet<>();
            // Part 0 is block light, part 1 sky light, 27 × 4096 bytes each.
            for (int i = part * 27 * 4096; i < (part + 1) * 27 * 4096; i++) seen.add(lit[i]);
            assertTrue(seen.contains((byte) 15) && seen.contains((byte) 7) && seen.contains((byte) 1), seen.toString());
        }
        assertArrayEquals(lit, (byte[]) fast[0]);
        // The changes must alter the light, or the comparison after them would prove nothing.
        assertFalse(java.util.Arrays.equals(lit, (byte[]) game[1]));
        assertArrayEquals((byte[]) game[1], (byte[]) fast[1]);
        // Each fast engine's 16-slot chunk cache fetched each of the 3 by 3 chunks once per batch at most.
        assertTrue((Integer) fast[3] <= 2 * 3 * 9, "fetched " + fast[3]);
        // A different fetch count shows the fast engine's chunk cache did the fetching.
        assertNotEquals(game[3], fast[3]);
    }

    @Test
    void switchesKeepTheGamesEngine() throws Throwable {
        // Off until the plugin has found no other mod changing the engine; on then; off by the property or light.toml.
        assertArrayEquals(new boolean[] {false, true, false, false}, (boolean[]) inOwnGameDir("switches"));
        // Switched off in light.toml, the mixins leave the game's engine to do all the work, chunk fetches included.
        Object[] game = (Object[]) MixinTestHost.call(Scenario.class, "light", MixinTestHost.PLUGIN, READ);
        Object[] off = (Object[]) inOwnGameDir("lightSwitchedOff", FAST);
        assertEquals(false, off[2]);
        assertArrayEquals((byte[]) game[0], (byte[]) off[0]);
        assertArrayEquals((byte[]) game[1], (byte[]) off[1]);
        // Equal fetch counts show that, switched off, the chunks are fetched as the game's engine
        // fetches them.
        assertEquals(game[3], off[3]);
    }

    @Test
    void chunkKindsAndTheBlocksReadFromTheirSections() {
        ProtoChunk proto = proto(0, 0, false);
        // Section 1, local 3, 4, 5, is block 3, 20, 5.
        proto.getSection(1).setBlockState(3, 4, 5, Blocks.STONE.defaultBlockState());
        LevelChunk level = new LevelChunk(new TestLevel(false), proto, null);
        assertEquals(FastLight.KIND_PROTO, FastLight.kindOf(proto));
        assertEquals(FastLight.KIND_LEVEL, FastLight.kindOf(level));
        assertEquals(FastLight.KIND_LEVEL, FastLight.kindOf(new ImposterProtoChunk(level, true)));
        // Subclasses, and chunks of a debug world (also behind the wrapper), keep the game's reads.
        assertEquals(FastLight.KIND_OTHER, FastLight.kindOf(proto(0, 0, true)));
        LevelChunk debug = new LevelChunk(new TestLevel(true), proto, null);
        assertEquals(FastLight.KIND_OTHER, FastLight.kindOf(debug));
        assertEquals(FastLight.KIND_OTHER, FastLight.kindOf(new ImposterProtoChunk(debug, true)));

        var sections = FastLight.sectionsOf(new ImposterProtoChunk(level, true));
        // Through the wrapper, the level chunk's own section array is returned, not a copy.
        assertSame(level.getSections(), sections);
        // 19 & 15 = 3 and -11 & 15 = 5, and y 20 lies in section 1 at local y 4, so this reads the
        // stone placed above.
        assertSame(Blocks.STONE.defaultBlockState(), FastLight.blockState(FastLight.KIND_PROTO, sections, 0, 19, 20, -11));
        // Block 3, 0, 5 lies in section 0, which is still air.
        assertSame(Blocks.AIR.defaultBlockState(), FastLight.blockState(FastLight.KIND_PROTO, sections, 0, 3, 0, 5));
        // Outside the height a proto chunk answers void air, as its getBlockState does; a level chunk plain air.
        for (int y : new int[] {-1, 48}) {
            assertSame(proto.getBlockState(new BlockPos(0, y, 0)), FastLight.blockState(FastLight.KIND_PROTO, sections, 0, 0, y, 0));
            assertSame(level.getBlockState(new BlockPos(0, y, 0)), FastLight.blockState(FastLight.KIND_LEVEL, sections, 0, 0, y, 0));
        }
    }

    @Test
    void aStepLeavesTheSectionOnlyFromItsFace() {
        // Each position sits on section borders: 15 and 31 are the last block of a section, -16
        // and 16 the first, -17 the last below -16.
        for (BlockPos pos : List.of(new BlockPos(15, 0, 7), new BlockPos(-16, 31, -1), new BlockPos(8, -17, 16))) {
            long section = SectionPos.blockToSection(pos.asLong());
            for (Direction d : Direction.values()) {
                assertEquals(SectionPos.blockToSection(pos.relative(d).asLong()),
                        FastLight.neighbourSection(pos.asLong(), section, d), pos + " " + d);
            }
        }
        // Cache slots stay inside their tables and tell the neighbouring sections and chunks apart.
        for (int x = -2; x <= 1; x++)
            for (int z = -2; z <= 1; z++) {
                // Chunk slots repeat every 4 chunks along x and z.
                assertEquals(FastLight.chunkSlot(x + 4, z - 4), FastLight.chunkSlot(x, z));
                // Sections one above another in the same column get different layer slots.
                assertTrue(FastLight.layerSlot(SectionPos.asLong(x, -1, z)) != FastLight.layerSlot(SectionPos.asLong(x, 0, z)));
                // Even a section at y 5, above the 3 the world has, gets a slot below LAYER_SLOTS.
                assertTrue(FastLight.layerSlot(SectionPos.asLong(x, 5, z)) < FastLight.LAYER_SLOTS);
            }
    }
}
