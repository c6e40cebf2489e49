package dev.milemex.generatoraccelerator2.aquifer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MergedMixins;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.junit.jupiter.api.Test;

/** The rules the aquifer fast path rests on: which mode an aquifer gets, and the whole-cell answers. */
class AquiferFastPathTest {

    private static PositionalRandomFactory random(long seed) {
        return new LegacyRandomSource(seed).forkPositional();
    }

    @Test
    void modeFollowsTheRegisteredStateAndStepsBackWhenItMust() throws Throwable {
        // Loaded afresh, so what the mixin plugin records there stays there (the plugin's own
        // tests start from nothing recorded).
        MergedMixins.run(Fresh.class, "modes");
    }

    static final class Fresh {
        static void modes() {
            Aquifer.NoiseBasedAquifer aquifer = new Aquifer.NoiseBasedAquifer();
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
            assertEquals(AquiferFastPath.OFF, AquiferFastPath.modeFor(new Aquifer.NoiseBasedAquifer() { }, classify));
            // The config switch (or its diagnostic override) turns the job off.
            AquiferFastPath.override = false;
            assertEquals(AquiferFastPath.OFF, AquiferFastPath.modeFor(aquifer, classify));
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

    private static boolean everyBlock(Aquifer.FluidPicker picker, int x0, int y0, int z0, int w, int h,
            java.util.function.Predicate<BlockState> test) {
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                for (int z = z0; z < z0 + w; z++)
                    if (!test.test(picker.computeFluid(x, y, z).at(y))) return false;
        return true;
    }

    /** The game's fluid picker, as the generator makes it for these settings (privately, as in the game). */
    private static Aquifer.FluidPicker gamePicker(int seaLevel) throws ReflectiveOperationException {
        var zero = DensityFunctions.constant(0.0);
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
        HookTargets.record(HookTargets.NOISE_FLUID_PICKER, List.of());
        // One lava block inside an otherwise dry cell.
        Aquifer.FluidPicker modded = (x, y, z) -> x == 2 && y == 5 && z == 1
                ? new Aquifer.FluidStatus(100, Blocks.LAVA.defaultBlockState())
                : new Aquifer.FluidStatus(-100, Blocks.WATER.defaultBlockState());
        assertFalse(CellAir.vanillaPicker(modded));
        for (Aquifer.FluidPicker picker : List.of(gamePicker(63), gamePicker(-60), modded)) {
            // Vanilla's picker is asked at the cell's origin only; the answer must hold for the whole cell.
            assertEquals(picker != modded, CellAir.vanillaPicker(picker));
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
        assertNull(CellAir.skyPicker(Aquifer.createDisabled(modded)));
    }

    @Test
    void liquidRegionsReplaceWhatLiesBelowTheirAltitude() {
        BlockState[] blocks = new BlockState[256];
        blocks[3 * 16 + 5] = Blocks.LAVA.defaultBlockState();
        LiquidRegions.Table table = new LiquidRegions.Table(30, blocks);
        LiquidRegions.testTables = pos -> pos.x() == 1 ? table : null;
        try {
            assertTrue(LiquidRegions.active());
            assertSame(table, LiquidRegions.table(LiquidRegions.regionsOf((Aquifer) null), 1, 0));
            assertNull(LiquidRegions.table(LiquidRegions.regionsOf((Aquifer) null), 2, 0));
            BlockState stone = Blocks.STONE.defaultBlockState();
            assertSame(blocks[3 * 16 + 5], LiquidRegions.apply(table, 16 + 3, 30, 5, stone));
            assertSame(stone, LiquidRegions.apply(table, 16 + 3, 31, 5, stone));
            assertNull(LiquidRegions.apply(table, 16 + 4, 20, 5, stone));
            assertNull(LiquidRegions.apply(table, 16 + 3, 20, 5, null));
        } finally {
            LiquidRegions.testTables = null;
        }
    }
}
