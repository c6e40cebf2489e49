package dev.milemex.generatoraccelerator2.features.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.features.region.Regions;
import dev.milemex.generatoraccelerator2.features.region.Regions.Region;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;

import org.junit.jupiter.api.Test;

/** The ore fast path against the game's ore feature, in a region of stand-in chunks (see {@link Regions}). */
class OreFastTest {

    @Test
    void oreFastPathPlacesTheVeinsTheGameDoes() {
        // A mod's rule tests: the fast path tests them per cell as the game does (the built-in ones
        // go through a per-state mask that needs BlockStateFlagsMixin on every block state).
        List<OreConfiguration.TargetBlockState> targets = List.of(
                new OreConfiguration.TargetBlockState(new BlockMatchTest(Blocks.STONE) {}, Blocks.COBBLESTONE.defaultBlockState()),
                new OreConfiguration.TargetBlockState(new BlockMatchTest(Blocks.AIR) {}, Blocks.MOSSY_COBBLESTONE.defaultBlockState()));
        // Sizes and air-exposure chances of the game's veins: small, coal-like, large, and all or none discarded.
        List<OreConfiguration> configs = List.of(
                new OreConfiguration(targets.subList(0, 1), 9, 0.0f),
                new OreConfiguration(targets.subList(0, 1), 17, 0.5f),
                new OreConfiguration(targets, 33, 0.0f),
                new OreConfiguration(targets.subList(0, 1), 4, 1.0f),
                new OreConfiguration(List.of(), 8, 0.0f));
        for (long seed = 1; seed <= 4; seed++) {
            Region plain = Regions.region(seed);
            // Built from the same seed as plain, so both start with the same blocks; each side
            // writes only to its own region.
            Region fast = Regions.region(seed);
            OreFeature feature = new OreFeature();
            RandomSource origins = RandomSource.create(seed);
            // Separate from the origins stream, so how many draws a vein takes can never move a
            // later origin.
            RandomSource gameRandom = RandomSource.create(seed * 31);
            // Seeded the same as gameRandom, so both sides start from the same draws.
            RandomSource fastRandom = RandomSource.create(seed * 31);
            int placed = 0;
            for (int i = 0; i < 120; i++) {
                // x and z run from -2 to 17 and y from 2 to 13, so veins near the edges reach into
                // neighbouring chunks.
                BlockPos origin = new BlockPos(origins.nextInt(20) - 2, 2 + origins.nextInt(12), origins.nextInt(20) - 2);
                OreConfiguration config = configs.get(i % configs.size());
                boolean game = feature.place(new FeaturePlaceContext<>(Optional.empty(), plain, null, gameRandom, origin, config));
                boolean ours = OreFast.place(new FeaturePlaceContext<>(Optional.empty(), fast, null, fastRandom, origin, config), fast);
                assertEquals(game, ours, "seed " + seed + " vein " + i + " at " + origin + " size " + config.size);
                // Taking one more draw from each checks that both sides used the same number of
                // draws. Without this, a mismatch would only show up as different blocks in later
                // veins.
                assertEquals(gameRandom.nextLong(), fastRandom.nextLong(), "the same draws, vein " + i);
                if (game) placed++;
            }
            // Guards against a pass that proves nothing because few veins were placed.
            assertTrue(placed > 20, "veins placed: " + placed);
            Regions.assertSameBlocks(plain, fast);
        }
    }
}
