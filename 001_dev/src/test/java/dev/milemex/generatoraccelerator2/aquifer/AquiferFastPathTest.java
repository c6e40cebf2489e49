/*
 * These tests cover the rules behind AquiferFastPath: which mode an aquifer gets, that every mode
 * returns the game's blocks and update flags, CellAir's whole-cell fluid answers, and
 * LiquidRegions tables. Code that needs mixins runs in Fresh or Ground through MixinTestHost.call.
 * The call passes null for the game alone, or the plugin plus the FAST_PATH mixin names for the
 * merged run, and results come back as arrays. Ground builds one chunk's noise chunk, aquifer and
 * fluid picker from the shared SETTINGS. blocks() encodes every block, so an unmerged run and a
 * merged run can be compared with assertArrayEquals. The stats property is set around the hosted
 * runs so that the counters returned by merged can be asserted.
 */
package dev.milemex.generatoraccelerator2.aquifer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

/** The rules the aquifer fast path rests on: which mode an aquifer gets, and the whole-cell answers. */
class AquiferFastPathTest {

    /**
     * Each seed gives a distinct positional factory. These factories serve as keys for
     * registerRandomState and registerMode.
     */
    private static PositionalRandomFactory random(long seed) {
        return new LegacyRandomSource(seed).forkPositional();
    }

    @Test
    void modeFollowsTheRegisteredStateAndStepsBackWhenItMust() throws Throwable {
        // Loaded afresh, so what the mixin plugin records there stays there (the plugin's own
        // tests start from nothing recorded).
        MixinTestHost.call(Fresh.class, "modes", null);
    }

    static final class Fresh {
        /**
         * The steps run in order. Registrations and mixin records are made first, then each change
         * to the records or to override is followed by its own expectation, so reordering them
         * would test other states.
         */
        static void modes() throws ReflectiveOperationException {
            Aquifer.NoiseBasedAquifer aquifer = Ground.aquifer(Ground.state(7L));
            // unknown is never registered, yet it still gets SEARCH; classify and columns get the
            // modes registered for them.
            PositionalRandomFactory unknown = random(1), classify = random(2), columns = random(3);
            AquiferFastPath.registerRandomState(classify, true);
            AquiferFastPath.registerMode(columns, AquiferFastPath.COLUMNS);
            // What the mixin plugin records when no other mod changes the aquifer or the surface level.
            MixinTargets.recordAquifer(List.of());
            MixinTargets.recordSurfaceLevel(List.of());
            assertEquals(AquiferFastPath.SEARCH, AquiferFastPath.modeFor(aquifer, unknown));
            assertEquals(AquiferFastPath.CLASSIFY, AquiferFastPath.modeFor(aquifer, classify));
            assertEquals(AquiferFastPath.COLUMNS, AquiferFastPath.modeFor(aquifer, columns));
            // A subclass may compute its own way.
            RandomState state = Ground.state(7L);
            // The empty anonymous body makes a subclass of NoiseBasedAquifer, and any subclass
            // must get OFF even with a registered factory.
            assertEquals(AquiferFastPath.OFF, AquiferFastPath.modeFor(new Aquifer.NoiseBasedAquifer(Ground.noise(state),
                    Ground.POS, state.router(), state.aquiferRandom(), -64, 384, Ground.picker()) { }, classify));
            // The config switch (or its diagnostic override) turns the job off.
            AquiferFastPath.override = false;
            assertEquals(AquiferFastPath.OFF, AquiferFastPath.modeFor(aquifer, classify));
            // Resetting to null hands the decision back to the config for the checks below.
            AquiferFastPath.override = null;
            // A mod keeping vanilla's status order allows the search only.
            MixinTargets.recordAquifer(List.of(), List.of("other.mod.mixin.OrderKeptMixin"));
            assertEquals(AquiferFastPath.SEARCH, AquiferFastPath.modeFor(aquifer, classify));
            // Liquid regions that can't be read (Better Caves absent) leave the aquifer vanilla.
            MixinTargets.recordAquifer(List.of(), List.of(), List.of("other.mod.mixin.LiquidRegionsMixin"));
            assertEquals(AquiferFastPath.OFF, AquiferFastPath.modeFor(aquifer, classify));
            // So does any other mod's mixin on the aquifer.
            MixinTargets.recordAquifer(List.of("other.mod.mixin.AquiferMixin"));
            assertEquals(AquiferFastPath.OFF, AquiferFastPath.modeFor(aquifer, classify));
        }
    }

    /**
     * One chunk of ground: a varying surface (partly below the sea), fluid noises that flood some
     * cells fully, some to a random level and leave others dry, deep lava pools, a barrier, and a
     * cave density around zero; the game's fluid picker (sea at 63, lava below -54).
     */
    static final class Ground {
        /**
         * Chunk (-1, 2) covers block x -16..-1 and z 32..47.
         */
        static final ChunkPos POS = new ChunkPos(-1, 2);

        /**
         * The range is unbounded because these formulas do not keep their values within known
         * bounds.
         */
        private static DensityFunction fn(ToDoubleFunction<DensityFunction.FunctionContext> f) {
            return new DensityFunction.SimpleFunction() {
                @Override public double compute(FunctionContext c) { return f.applyAsDouble(c); }
                @Override public double minValue() { return Double.NEGATIVE_INFINITY; }
                @Override public double maxValue() { return Double.POSITIVE_INFINITY; }
                @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException(); }
            };
        }

        /**
         * Built once, so state(), picker() and noise() all read the same router and sea level.
         */
        private static final NoiseGeneratorSettings SETTINGS = settings();

        private static NoiseGeneratorSettings settings() {
            var zero = DensityFunctions.constant(0.0);
            // The function near 90 ranges from 90 - 25 - 15 = 50 to 130, so with sea level 63 some
            // columns sit below the sea. The test z > 40 cuts through this chunk's z range of
            // 32..47, so only part of the chunk meets it.
            NoiseRouter router = new NoiseRouter(
                    fn(c -> 0.3 + 0.2 * Math.sin(c.blockX() * 0.21 + c.blockY() * 0.17 + c.blockZ() * 0.13)),
                    fn(c -> c.blockY() < 0 ? 0.6 : 0.6 + 0.45 * Math.sin(c.blockX() * 0.23 + c.blockY() * 0.19 + c.blockZ() * 0.31)),
                    fn(c -> Math.sin(c.blockX() * 0.7 + c.blockZ() * 0.3 + c.blockY())),
                    fn(c -> 0.6 * Math.cos(c.blockX() * 1.3 + c.blockY() * 0.9 + c.blockZ() * 0.4)),
                    zero, zero, zero,
                    fn(c -> 0.5 * Math.sin(c.blockX() * 0.03) - 0.1),
                    fn(c -> c.blockY() < -20 && c.blockZ() > 40 ? 1.0 : 0.0),
                    zero,
                    fn(c -> 90 + 25 * Math.sin(c.blockX() * 0.05) + 15 * Math.cos(c.blockZ() * 0.07)),
                    zero, zero, zero, zero);
            // A minimum y of -64 and a height of 384 give the y range -64..319 that blocks()
            // walks; 63 is the sea level.
            return new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(),
                    Blocks.WATER.defaultBlockState(), router, null, List.of(), 63, false, true, false, false);
        }

        static RandomState state(long seed) {
            return RandomState.create(SETTINGS, null, seed);
        }

        /**
         * createFluidPicker is private in the generator, so it is reached by reflection and
         * invoked statically with SETTINGS.
         */
        static Aquifer.FluidPicker picker() throws ReflectiveOperationException {
            Method create = NoiseBasedChunkGenerator.class.getDeclaredMethod("createFluidPicker", NoiseGeneratorSettings.class);
            create.setAccessible(true);
            return (Aquifer.FluidPicker) create.invoke(null, SETTINGS);
        }

        static NoiseChunk noise(RandomState state) throws ReflectiveOperationException {
            IdMapper<Holder<Biome>> biomes = new IdMapper<>();
            Holder<Biome> plains = Holder.direct(new Biome(null));
            biomes.add(plains);
            // The proto chunk needs a palette factory, here with a one-biome registry, before
            // NoiseChunk.forChunk can be built over it.
            ProtoChunk chunk = new ProtoChunk(POS, UpgradeData.EMPTY, LevelHeightAccessor.create(-64, 384),
                    new PalettedContainerFactory(Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
                            Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null), null);
            return NoiseChunk.forChunk(chunk, state, Beardifier.EMPTY, SETTINGS, picker(), Blender.empty());
        }

        static Aquifer.NoiseBasedAquifer aquifer(RandomState state) throws ReflectiveOperationException {
            return new Aquifer.NoiseBasedAquifer(noise(state), POS, state.router(), state.aquiferRandom(), -64, 384, picker());
        }

        /** Every block of the chunk through computeSubstance, each with its update flag: 2 * (solid 0, air 1, water 2, lava 3) + flag. */
        static int[] blocks(Aquifer aquifer) {
            // 16 × 16 × 384 = 98,304 slots, filled in x, then z, then y order; both runs use this
            // same order, so the arrays line up slot for slot.
            int[] out = new int[16 * 16 * 384];
            int n = 0;
            for (int x = POS.getMinBlockX(); x <= POS.getMaxBlockX(); x++) {
                for (int z = POS.getMinBlockZ(); z <= POS.getMaxBlockZ(); z++) {
                    for (int y = -64; y < 320; y++) {
                        // The density stays within -0.19..0.21, near zero and of both signs, so
                        // computeSubstance meets both solid ground and open space.
                        double density = 0.1 * Math.sin(x * 0.3 + y * 0.1) + 0.1 * Math.cos(z * 0.25 - y * 0.13) + 0.01;
                        BlockState state = aquifer.computeSubstance(new DensityFunction.SinglePointContext(x, y, z), density);
                        // A null state encodes as 0 (solid), and states other than air, water and
                        // lava as 4; water with its flag set, for example, stores 2 * 2 + 1 = 5.
                        int kind = state == null ? 0 : state.isAir() ? 1 : state.is(Blocks.WATER) ? 2 : state.is(Blocks.LAVA) ? 3 : 4;
                        // The flag is read right after each computeSubstance, so it belongs to
                        // that block.
                        out[n++] = kind * 2 + (aquifer.shouldScheduleFluidUpdate() ? 1 : 0);
                    }
                }
            }
            return out;
        }

        /** The game's aquifer, nothing merged. */
        static int[] game() throws ReflectiveOperationException {
            // Seed 42, as in merged, so the game's run and the merged runs share one random state.
            return blocks(aquifer(state(42L)));
        }

        /** With the fast path merged, the random state registered in a mode: the blocks, whether the
         *  aquifer took the fast path, and how many answers came from searches, uniform cells and
         *  cells classified ahead. */
        private static Object[] merged(int mode) throws ReflectiveOperationException {
            // The records say that no other mod touches the aquifer or the surface level; without
            // them modeFor would not pick a fast mode.
            MixinTargets.recordAquifer(List.of());
            MixinTargets.recordSurfaceLevel(List.of());
            RandomState state = state(42L);
            // A negative mode leaves the random state unregistered.
            if (mode >= 0) AquiferFastPath.registerMode(state.aquiferRandom(), mode);
            Aquifer.NoiseBasedAquifer aquifer = aquifer(state);
            int[] blocks = blocks(aquifer);
            // The cast works only where the mixin is merged. The counters are read after the whole
            // chunk, so each total covers all its blocks.
            return new Object[] {blocks, ((Ga2Aquifer) aquifer).ga2$fast(), AquiferFastPath.SEARCHED.sum(),
                    AquiferFastPath.UNIFORM.sum(), AquiferFastPath.AHEAD_CLASSIFIED.sum()};
        }

        static Object[] unregistered() throws ReflectiveOperationException { return merged(-1); }
        static Object[] classify() throws ReflectiveOperationException { return merged(AquiferFastPath.CLASSIFY); }
        static Object[] columns() throws ReflectiveOperationException { return merged(AquiferFastPath.COLUMNS); }
        static Object[] off() throws ReflectiveOperationException {
            // Set before the aquifer is made, so off[1] must report that no fast path was taken.
            AquiferFastPath.override = false;
            return merged(AquiferFastPath.CLASSIFY);
        }
    }

    /**
     * The mixins merged for the fast-path runs, passed to MixinTestHost.call beside the plugin.
     */
    private static final String[] FAST_PATH = {
        "dev.milemex.generatoraccelerator2.mixin.aquifer.NoiseBasedAquiferMixin",
        "dev.milemex.generatoraccelerator2.mixin.aquifer.FluidStatusAccessor",
        "dev.milemex.generatoraccelerator2.mixin.surface.XoroshiroFactoryAccessor",
        // The noise chunk's surface-level memo, which the column mode waits on.
        "dev.milemex.generatoraccelerator2.mixin.dfc.NoiseChunkAccessor",
    };

    @Test
    void theFastPathGivesTheGamesBlocksAndFlags() throws Throwable {
        // Cleared in finally so that the property does not remain for the tests that follow.
        System.setProperty("generatoraccelerator2.aquifer.stats", "true");
        try {
            int[] game = (int[]) MixinTestHost.call(Ground.class, "game", null);
            // The ground has solid, air, water and lava, and flagged blocks.
            for (int kind = 0; kind < 4; kind++) {
                final int k = kind;
                // c >> 1 drops the flag bit and leaves the kind.
                assertTrue(java.util.Arrays.stream(game).anyMatch(c -> c >> 1 == k), "kind " + kind);
            }
            assertTrue(java.util.Arrays.stream(game).anyMatch(c -> (c & 1) == 1));
            // Unregistered, so the mode is SEARCH, as modes shows; the run must also report that
            // the fast path was taken and that searches were counted.
            Object[] fast = (Object[]) MixinTestHost.call(Ground.class, "unregistered", MixinTestHost.PLUGIN, FAST_PATH);
            assertArrayEquals(game, (int[]) fast[0]);
            assertEquals(true, fast[1]);
            assertTrue((long) fast[2] > 0, "searched");
        } finally {
            System.clearProperty("generatoraccelerator2.aquifer.stats");
        }
    }

    @Test
    void everyModeKeepsTheGamesBlocksAndOffLeavesThemToTheGame() throws Throwable {
        System.setProperty("generatoraccelerator2.aquifer.stats", "true");
        try {
            int[] game = (int[]) MixinTestHost.call(Ground.class, "game", null);
            // Cells classified from their neighbours' statuses.
            Object[] classify = (Object[]) MixinTestHost.call(Ground.class, "classify", MixinTestHost.PLUGIN, FAST_PATH);
            assertArrayEquals(game, (int[]) classify[0]);
            assertTrue((long) classify[3] > 0, "uniform cells");
            // Cells classified once the surface levels they need are in the noise chunk's memo.
            Object[] columns = (Object[]) MixinTestHost.call(Ground.class, "columns", MixinTestHost.PLUGIN, FAST_PATH);
            assertArrayEquals(game, (int[]) columns[0]);
            assertTrue((long) columns[4] > 0, "classified ahead");
            // Switched off: the game's own code answers.
            Object[] off = (Object[]) MixinTestHost.call(Ground.class, "off", MixinTestHost.PLUGIN, FAST_PATH);
            assertArrayEquals(game, (int[]) off[0]);
            assertEquals(false, off[1]);
        } finally {
            System.clearProperty("generatoraccelerator2.aquifer.stats");
        }
    }

    private static boolean everyBlock(Aquifer.FluidPicker picker, int x0, int y0, int z0, int w, int h,
            java.util.function.Predicate<BlockState> test) {
        // Loops over a w × h × w box, asks the picker at each block, and stops at the first block
        // whose status at that y fails the test.
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                for (int z = z0; z < z0 + w; z++)
                    if (!test.test(picker.computeFluid(x, y, z).at(y))) return false;
        return true;
    }

    /** The game's fluid picker, as the generator makes it for these settings (privately, as in the game). */
    private static Aquifer.FluidPicker gamePicker(int seaLevel) throws ReflectiveOperationException {
        var zero = DensityFunctions.constant(0.0);
        // An all-zero router, so only the sea level changes between the pickers built here.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero),
                null, List.of(), seaLevel, false, true, false, false);
        Method create = NoiseBasedChunkGenerator.class.getDeclaredMethod("createFluidPicker", NoiseGeneratorSettings.class);
        create.setAccessible(true);
        return (Aquifer.FluidPicker) create.invoke(null, settings);
    }

    @Test
    void wholeCellAnswersMatchEveryBlocksAnswer() throws ReflectiveOperationException {
        // Records an empty hook list for NOISE_FLUID_PICKER before CellAir is asked.
        HookTargets.record(HookTargets.NOISE_FLUID_PICKER, List.of());
        // One lava block inside an otherwise dry cell.
        Aquifer.FluidPicker modded = (x, y, z) -> x == 2 && y == 5 && z == 1
                ? new Aquifer.FluidStatus(100, Blocks.LAVA.defaultBlockState())
                : new Aquifer.FluidStatus(-100, Blocks.WATER.defaultBlockState());
        assertFalse(CellAir.vanillaPicker(modded));
        for (Aquifer.FluidPicker picker : List.of(gamePicker(63), gamePicker(-60), modded)) {
            // Vanilla's picker is asked at the cell's origin only; the answer must hold for the whole cell.
            assertEquals(picker != modded, CellAir.vanillaPicker(picker));
            // Cells 4 wide and 8 high at x = 0, z = 0, stepping y0 through -64, -56, … 312.
            for (int y0 = -64; y0 < 320; y0 += 8) {
                assertEquals(everyBlock(picker, 0, y0, 0, 4, 8, BlockState::isAir),
                        CellAir.allAir(picker, 0, y0, 0, 4, 8), "air at " + y0);
                assertEquals(everyBlock(picker, 0, y0, 0, 4, 8, s -> !s.is(Blocks.LAVA)),
                        CellAir.noLava(picker, 0, y0, 0, 4, 8), "lava at " + y0);
            }
        }
        // A disabled aquifer hands its picker on to the cell skipping.
        Aquifer.FluidPicker game = gamePicker(63);
        assertSame(game, CellAir.disabledPicker(Aquifer.createDisabled(game)));
        assertSame(game, CellAir.skyPicker(Aquifer.createDisabled(game)));
        // The modded picker is not a vanilla picker, so skyPicker yields null for it while
        // disabledPicker is not asked.
        assertNull(CellAir.skyPicker(Aquifer.createDisabled(modded)));
    }

    @Test
    void liquidRegionsReplaceWhatLiesBelowTheirAltitude() {
        // 256 entries indexed as local x * 16 + local z; slot 3 * 16 + 5 is local x 3, z 5.
        BlockState[] blocks = new BlockState[256];
        blocks[3 * 16 + 5] = Blocks.LAVA.defaultBlockState();
        LiquidRegions.Table table = new LiquidRegions.Table(30, blocks);
        // Every position whose x is 1 gets the table, and every other position gets none.
        LiquidRegions.testTables = pos -> pos.x() == 1 ? table : null;
        try {
            assertTrue(LiquidRegions.active());
            assertSame(table, LiquidRegions.table(LiquidRegions.regionsOf((Aquifer) null), 1, 0));
            assertNull(LiquidRegions.table(LiquidRegions.regionsOf((Aquifer) null), 2, 0));
            BlockState stone = Blocks.STONE.defaultBlockState();
            // Block x 16 + 3 gives local x 3. At y 30, the table's altitude, the lava replaces the
            // stone, while at y 31 the stone is kept.
            assertSame(blocks[3 * 16 + 5], LiquidRegions.apply(table, 16 + 3, 30, 5, stone));
            assertSame(stone, LiquidRegions.apply(table, 16 + 3, 31, 5, stone));
            // Local x 4 has no entry, and a null state also yields null even where the table holds
            // lava.
            assertNull(LiquidRegions.apply(table, 16 + 4, 20, 5, stone));
            assertNull(LiquidRegions.apply(table, 16 + 3, 20, 5, null));
        } finally {
            // Cleared in finally so later code never sees these tables.
            LiquidRegions.testTables = null;
        }
    }
}
